/*
 * Checks the floating head and the service behind it on the simulated device. It covers where the
 * head is placed from the "side" and "top" preferences and how a drag stores a new place. It also
 * covers the long-press menu's actions, closing and hiding with the notification that reopens the
 * service, updates from package and configuration broadcasts, and CustomPanel's back-key handling.
 * setUp fills the device and gets the default preferences before any test starts the app, so
 * values a test writes there are what the service reads on start.
 */
package com.evvavel.berrysearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The head's and the service's jobs, run from the started app. */
@RunWith(RobolectricTestRunner.class)
public class HeadTest {

    /**
     * The default shared preferences, which the service reads at start and writes when the head is
     * dropped.
     */
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        preferences = PreferenceManager.getDefaultSharedPreferences(Device.app());
    }

    private static WindowManager.LayoutParams params(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    /** A long press on the head, then a choice in its menu. */
    private static void choose(FloatingService service, int item) {
        View head = Device.head(service);
        Device.touch(head, MotionEvent.ACTION_DOWN, 5, 5);
        // The one-second pause between down and up makes this a long press that opens the menu.
        // Device.tap sends the same events with no pause and opens the panel instead.
        Device.settle();
        Device.touch(head, MotionEvent.ACTION_UP, 5, 5);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's listener directly with the item looked up by id, standing in for a
        // click on that popup entry.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        Device.settle();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Lets the work posted by the button run before the test checks the service.
        Device.idle();
    }

    private static Notification notification() {
        // Looks the notification up under the id the service posts it with; null means none is
        // showing.
        return shadowOf((NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2018);
    }

    @Test
    public void headIsPlacedDraggedAndSnappedToTheNearerEdge() {
        preferences.edit().putInt("side", 1).putInt("top", 100).commit();
        FloatingService service = Device.startApp();
        View head = Device.head(service);
        // With side 1 and top 100 stored, the head is expected at x 280 and y 100.
        assertEquals(320 - 40, params(head).x);
        assertEquals(100, params(head).y);

        Device.touch(head, MotionEvent.ACTION_DOWN, 300, 120);
        // Moving the finger 50 pixels down, from 120 to 170, moves the head from y 100 to y 150.
        Device.touch(head, MotionEvent.ACTION_MOVE, 280, 170);
        assertEquals(280, params(head).x);
        assertEquals(150, params(head).y);
        Device.touch(head, MotionEvent.ACTION_MOVE, 150, 170);
        assertEquals(130, params(head).x);
        // On release at x 150 the head snaps to x 0, and side 0 with top 150 are saved.
        Device.touch(head, MotionEvent.ACTION_UP, 150, 170);
        assertEquals(0, params(head).x);
        assertEquals(0, preferences.getInt("side", -1));
        assertEquals(150, preferences.getInt("top", -1));

        // After the service is destroyed and started again, the head comes back at the saved
        // place.
        service.onDestroy();
        head = Device.head(Device.startApp());
        assertEquals(0, params(head).x);
        assertEquals(150, params(head).y);
    }

    @Test
    public void headMenuHideFeedbackRateAbout() throws Exception {
        FloatingService service = Device.startApp();
        choose(service, R.id.action_feedback);
        assertEquals(Uri.parse("https://feedback.example"), shadowOf(Device.app()).getNextStartedActivity().getData());
        choose(service, R.id.action_rate);
        assertEquals("market://details?id=com.evvavel.berrysearch", shadowOf(Device.app()).getNextStartedActivity().getDataString());
        // Each About link is tried from a new dialog, because a click on any link dismisses the
        // dialog before its URL is started.
        int[][] links = {{R.id.openGoogle, R.string.url_googleplus}, {R.id.openTwitter, R.string.url_twitter},
                {R.id.openLinkedin, R.string.url_linkedin}};
        for (int[] link : links) {
            choose(service, R.id.action_about);
            AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
            about.findViewById(link[0]).performClick();
            assertFalse(about.isShowing());
            assertEquals(service.getString(link[1]), shadowOf(Device.app()).getNextStartedActivity().getDataString());
        }
        // None of the menu actions above stops the service.
        assertFalse(shadowOf(service).isStoppedBySelf());

        choose(service, R.id.action_hide);
        assertEquals(service.getString(R.string.toast_howtoreopen), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
        Notification notification = notification();
        // Sending the notification's content intent starts FloatingService again, which is how a
        // hidden head is reopened.
        notification.contentIntent.send();
        assertEquals(FloatingService.class.getName(), shadowOf(Device.app()).getNextStartedService().getComponent().getClassName());

        int windows = Device.windows(service).size();
        service.onDestroy();
        // Destroying the service removes four windows.
        assertEquals(windows - 4, Device.windows(service).size());
        assertFalse(FloatingService.isRunning());
    }

    @Test
    public void closeAsksThenClosesOrHides() {
        FloatingService service = Device.startApp();
        choose(service, R.id.action_close);
        // The positive answer stops the service for good, so no notification is left.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(notification());

        // The service is destroyed and started anew, so the second run begins from a new head.
        service.onDestroy();
        service = Device.startApp();
        choose(service, R.id.action_close);
        // The negative answer stops the service as a hide does, which leaves the reopening
        // notification.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNotNull(notification());
    }

    @Test
    public void packageAddedOrRemovedUpdatesTheAppList() throws Exception {
        FloatingService service = Device.startApp();
        // Notes gets the newest install time, 5000, so it heads the list.
        Device.installApp("com.example.notes", "Notes", 5000);
        Device.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
        // Maps is never uninstalled from the package manager. Its absence in the list below shows
        // that the removal broadcast alone drops it.
        Device.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.maps")));
        Device.idle();
        // The tap opens the panel so its rows can be read; subList keeps the apps section and
        // leaves out the contacts after it.
        Device.tap(Device.head(service));
        assertEquals(Arrays.asList("# Newest apps", "Notes", "Camera", "Calendar", "Radio 24", "BerrySearch"),
                Device.rows(service).subList(0, 6));
    }

    @Test
    public void configurationChangeResnapsResizesAndCloses() {
        // With side 1 stored the head starts on that side. After the switch to landscape, the test
        // expects the head resnapped to x 430, the panel 352 wide at x 118, and the open panel
        // closed.
        preferences.edit().putInt("side", 1).commit();
        FloatingService service = Device.startApp();
        Device.tap(Device.head(service));
        RuntimeEnvironment.setQualifiers("+land");
        Device.app().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        Device.settle();

        assertEquals(470 - 40, params(Device.head(service)).x);
        assertEquals(352, params(Device.panel(service)).width);
        assertEquals(470 - 352, params(Device.panel(service)).x);
        assertFalse(Device.isOpen(service));
    }

    @Test
    public void branches() throws Exception {
        // A one-element array lets the lambda count back presses.
        final int[] backs = {0};
        CustomPanel panel = new CustomPanel(Device.app());
        panel.setEventListener(() -> backs[0]++);
        // Keys other than Back are not consumed.
        assertFalse(panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The down and the up of one Back press count once between them.
        assertEquals(1, backs[0]);
        // The next Back press comes after a 250 ms real-time pause, and it counts again.
        Thread.sleep(250);
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(2, backs[0]);

        FloatingService service = Device.startApp();
        // A broadcast for a package the package manager does not know leaves the app list as it
        // was.
        Device.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.missing")));
        Device.idle();
        Device.tap(Device.head(service));
        assertEquals(Arrays.asList("# Newest apps", "Camera", "Calendar", "Maps", "Radio 24", "BerrySearch"),
                Device.rows(service).subList(0, 6));
    }
}
