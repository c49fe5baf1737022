/*
 * Drives the panel through its views on the device that Device.setUp fills. It covers keypad
 * search narrowing and its limit, taps and long presses on app and contact rows with the intents
 * they start, and the contact dialog's per-number actions. It also covers the ways the panel
 * closes, opening from AssistActivity, the keypad choice made in MainActivity, and SearchManager's
 * query format. Each test starts the service anew and keeps its one CustomPanel window. Rows are
 * found by their titles as Device.rows gives them, with '#' marking sections.
 */
package com.evvavel.berrysearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvavel.berrysearch.model.SearchManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The panel's jobs, run from the started app through its views. */
@RunWith(RobolectricTestRunner.class)
public class PanelTest {

    private FloatingService service;
    private CustomPanel panel;

    @Before
    public void start() throws Exception {
        Device.setUp();
        service = Device.startApp();
        panel = Device.panel(service);
    }

    private ListView list() {
        return panel.findViewById(R.id.listView);
    }

    private void click(String row) {
        // indexOf takes the first row with the title; a missing title gives -1, which is passed on
        // as the position.
        int position = Device.rows(service).indexOf(row);
        // No row view is passed, only the position and an id equal to it.
        list().performItemClick(null, position, position);
        Device.settle();
    }

    private void longClick(String row) {
        int position = Device.rows(service).indexOf(row);
        // Calls the list's long-click listener directly with the row's position.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, position, position);
        Device.settle();
    }

    private Intent nextActivity() {
        return shadowOf(Device.app()).getNextStartedActivity();
    }

    private void press(int key) {
        panel.findViewById(key).performClick();
    }

    @Test
    public void keypadSearch() {
        Device.tap(Device.head(service));
        // The T9 keypad shows by default when no keypad was chosen.
        assertTrue(panel.findViewById(R.id.keypadT9).isShown());
        List<String> first = Device.rows(service);

        press(R.id.buttonABC);
        // One key press replaces the first list with Apps and Contacts sections. The second key
        // below narrows them further.
        assertEquals(Arrays.asList("# Apps", "Camera", "Calendar", "Maps", "Radio 24",
                "BerrySearch", "# Contacts", "Anna Bell", "Bob Carter", "Carla Diaz"), Device.rows(service));
        press(R.id.buttonDEF);
        assertEquals(Arrays.asList("# Apps", "Radio 24", "BerrySearch", "# Contacts", "Anna Bell", "Carla Diaz"),
                Device.rows(service));

        // Clear brings back the first list exactly.
        press(R.id.buttonClear);
        assertEquals(first, Device.rows(service));
        press(R.id.button09);
        press(R.id.button09);
        assertEquals(Arrays.asList("# Apps", "Radio 24"), Device.rows(service));
        for (int i = 0; i < 3; i++) press(R.id.button09);
        // After five presses of the same key nothing matches, and no toast has shown yet.
        assertEquals(Arrays.asList(), Device.rows(service));
        assertNull(ShadowToast.getLatestToast());

        // The adapter is kept so the test can check that a sixth press is refused without
        // replacing the results.
        Object results = list().getAdapter();
        press(R.id.button09);
        assertEquals(results, list().getAdapter());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Search limit reached"));
    }

    @Test
    public void tapAppLaunchesItLongPressOpensDetails() {
        Device.tap(Device.head(service));
        click("Camera");
        Intent launch = nextActivity();
        assertEquals(new ComponentName("com.example.camera", "com.example.camera.Main"), launch.getComponent());
        // The launch intent carries only FLAG_ACTIVITY_NEW_TASK, which Android requires to start
        // an activity from outside an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launch.getFlags());
        // Launching an app closes the panel.
        assertFalse(Device.isOpen(service));

        Device.tap(Device.head(service));
        longClick("Maps");
        Intent details = nextActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // A long press opens the system details screen for the app's package.
        assertEquals("package:com.example.maps", details.getDataString());
        assertFalse(Device.isOpen(service));
    }

    @Test
    public void tapContactShowsItsActionsLongPressEditsIt() {
        Device.tap(Device.head(service));
        press(R.id.buttonABC);
        click("Bob Carter");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView numbers = dialog.findViewById(R.id.listView);
        // The dialog title is the contact's name in capitals.
        assertEquals("BOB CARTER", shadowOf(dialog).getTitle().toString());
        // Bob has two phone rows and no e-mail, so the dialog lists two entries.
        assertEquals(2, numbers.getAdapter().getCount());
        View home = numbers.getAdapter().getView(0, null, numbers);
        View work = numbers.getAdapter().getView(1, null, numbers);
        assertEquals("555-0202 (home)", ((TextView) home.findViewById(R.id.itemText)).getText().toString());
        assertEquals("555 0303 (work)", ((TextView) work.findViewById(R.id.itemText)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.sendWhatsapp).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.sendEmail).getVisibility());
        // Only the work row, whose number the WhatsApp data row matches, offers WhatsApp.
        assertEquals(View.VISIBLE, work.findViewById(R.id.sendWhatsapp).getVisibility());

        home.findViewById(R.id.startCall).performClick();
        Intent call = nextActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-0202", call.getDataString());
        home.findViewById(R.id.sendSms).performClick();
        assertEquals("sms:555-0202", nextActivity().getDataString());
        work.findViewById(R.id.sendWhatsapp).performClick();
        String chat = nextActivity().getDataString();
        // WhatsApp opens a contacts data URI rather than a phone URI.
        assertTrue(chat.startsWith("content://com.android.contacts/data/"));
        // Row 1 is rebuilt in the home row's view. Its buttons must now act on the work number and
        // the same chat, so none of the view's old bindings may survive.
        View recycled = numbers.getAdapter().getView(1, home, numbers);
        recycled.findViewById(R.id.startCall).performClick();
        assertEquals("tel:555 0303", nextActivity().getDataString());
        recycled.findViewById(R.id.sendWhatsapp).performClick();
        assertEquals(chat, nextActivity().getDataString());
        Device.settle();
        // After the actions and a settle, both the dialog and the panel are closed.
        assertFalse(dialog.isShowing());
        assertFalse(Device.isOpen(service));

        Device.tap(Device.head(service));
        press(R.id.buttonABC);
        click("Carla Diaz");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        numbers = dialog.findViewById(R.id.listView);
        // Carla's e-mail is the second row, after her number. That row hides the call button and
        // shows the e-mail button.
        View mail = numbers.getAdapter().getView(1, null, numbers);
        assertEquals(View.GONE, mail.findViewById(R.id.startCall).getVisibility());
        assertEquals(View.VISIBLE, mail.findViewById(R.id.sendEmail).getVisibility());
        mail.findViewById(R.id.sendEmail).performClick();
        Intent send = nextActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // E-mail goes through ACTION_SEND, with the address as the first entry of EXTRA_EMAIL.
        assertEquals("carla@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        Device.tap(Device.head(service));
        press(R.id.buttonABC);
        longClick("Anna Bell");
        Intent edit = nextActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // A long press edits the contact through its lookup URI. Anna was inserted first, so her
        // id is 1.
        assertEquals(ContactsContract.Contacts.getLookupUri(1, "lookup-Anna Bell"), edit.getData());
    }

    @Test
    public void headTapOpensAndClosesBackgroundAndBackClose() {
        View head = Device.head(service);
        Device.tap(head);
        assertTrue(Device.isOpen(service));
        // While the panel is open, the window at index 1 is visible.
        assertEquals(View.VISIBLE, Device.windows(service).get(1).getVisibility());
        Device.tap(head);
        assertFalse(Device.isOpen(service));

        Device.tap(head);
        // A click on that window closes the panel.
        Device.windows(service).get(1).performClick();
        Device.settle();
        assertFalse(Device.isOpen(service));

        Device.tap(head);
        // The Back key closes the panel as well.
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Device.settle();
        assertFalse(Device.isOpen(service));
    }

    @Test
    public void assistOpensThePanelAndFinishes() {
        // Building AssistActivity opens the panel, and the activity finishes itself.
        Activity assist = Robolectric.buildActivity(AssistActivity.class).setup().get();
        Device.settle();
        assertTrue(Device.isOpen(service));
        assertTrue(assist.isFinishing());
    }

    @Test
    public void qwertyChosenInSpinnerShowsOnNextOpening() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.keypadType)).setSelection(1);
        // Lets the spinner's selection be handled before the head is tapped.
        Device.settle();
        Device.tap(Device.head(service));
        // The chosen keypad is applied the next time the panel opens.
        assertTrue(panel.findViewById(R.id.keypadQwerty).isShown());
        assertFalse(panel.findViewById(R.id.keypadT9).isShown());
    }

    @Test
    public void searchRules() {
        // A query holds one group of letters per key press, separated by ';'. Here "mno" then
        // "abc" matches Maps, Anna Bell and Bob Carter.
        assertEquals(Arrays.asList("# Apps", "Maps", "# Contacts", "Anna Bell", "Bob Carter"),
                Device.titles(SearchManager.search("mno;abc")));
        // An empty group between two separators makes the query match nothing.
        assertEquals(Arrays.asList(), Device.titles(SearchManager.search("abc;;def")));

        Device.tap(Device.head(service));
        View section = list().getAdapter().getView(0, null, list());
        // Section rows are disabled, so a click on one starts no activity and shows no dialog.
        assertFalse(section.isEnabled());
        click(Device.rows(service).get(0));
        assertNull(nextActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
