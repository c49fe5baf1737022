/*
 * Builds a simulated device inside Robolectric and drives the app on it. setUpEmpty registers a
 * contacts provider and makes AsyncTasks run in the calling thread. setUp adds four launcher apps
 * and three contacts through the package manager shadow and that provider. startApp then launches
 * MainActivity, creates FloatingService from the intent it sent, and idles the main looper. Device
 * data has to be in place before startApp, because the tests expect the lists built at start to
 * contain it. The other helpers find the service's windows, read the panel list's rows, and feed
 * touches and looper time.
 */
package com.evvavel.berrysearch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evvavel.berrysearch.model.Item;
import com.evvavel.berrysearch.model.ItemSection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import device.contacts.ContactsProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The device a run starts the app on: a few launcher apps and contacts, then the app started as a
 * user starts it.
 */
public class Device {

    /**
     * MIME type of the WhatsApp data rows that addData inserts. The tests put a phone number in
     * DATA3 and expect it to be matched to one of the contact's phone rows.
     */
    static final String WHATSAPP = "vnd.android.cursor.item/vnd.com.whatsapp.profile";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Registers a package with the given label and first-install time, then gives it an activity
     * named package + ".Main" with a MAIN/LAUNCHER filter, so it is found as a launchable app. The
     * install time orders the newest-apps list: setUp's 3000, 2000, 1000 and 500 give Camera,
     * Calendar, Maps, Radio 24.
     */
    static void installApp(String packageName, String label, long installTime) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = installTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** Adds a contact through the contacts provider and returns its id. */
    static long addContact(String name, boolean starred, boolean hasPhone) {
        ContentValues values = new ContentValues();
        values.put(Contacts.DISPLAY_NAME, name);
        // The lookup key is "lookup-" plus the name. PanelTest rebuilds Anna Bell's edit URI from
        // it with id 1, since she is the first contact inserted.
        values.put(Contacts.LOOKUP_KEY, "lookup-" + name);
        values.put(Contacts.STARRED, starred ? 1 : 0);
        values.put(Contacts.HAS_PHONE_NUMBER, hasPhone ? 1 : 0);
        Uri uri = app().getContentResolver().insert(Contacts.CONTENT_URI, values);
        // The new row's id is the last segment of the returned URI. This relies on the provider
        // that setUpEmpty registers.
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * Inserts one data row for a contact: DATA1 holds the number or address, DATA2 its type
     * constant, and DATA3 the WhatsApp number. Returns the new row's id, which SearchManagerTest
     * expects to see as the "wid" of a matched number.
     */
    static long addData(long contactId, String mimeType, String data1, int data2, String data3) {
        ContentValues values = new ContentValues();
        values.put(Data.CONTACT_ID, contactId);
        values.put(Data.MIMETYPE, mimeType);
        values.put(Data.DATA1, data1);
        values.put(Data.DATA2, data2);
        values.put(Data.DATA3, data3);
        return Long.parseLong(app().getContentResolver().insert(Data.CONTENT_URI, values).getLastPathSegment());
    }

    /** An empty contacts provider; AsyncTasks run at once, in the caller's thread. */
    static void setUpEmpty() {
        // Registered under the authority that Contacts.CONTENT_URI and Data.CONTENT_URI resolve
        // to, so inserts and the app's queries reach this provider.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        // The executor runs each task in place, so loading started through an AsyncTask completes
        // inside the call that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The device's apps and contacts. */
    static void setUp() throws Exception {
        setUpEmpty();
        installApp("com.example.maps", "Maps", 1000);
        installApp("com.example.camera", "Camera", 3000);
        installApp("com.example.calendar", "Calendar", 2000);
        installApp("com.example.radio", "Radio 24", 500);
        // Anna is the only starred contact, which makes her the one "Favourite contacts" entry in
        // the first list.
        long anna = addContact("Anna Bell", true, true);
        addData(anna, Phone.CONTENT_ITEM_TYPE, "555 0101", Phone.TYPE_MOBILE, null);
        long bob = addContact("Bob Carter", false, true);
        addData(bob, Phone.CONTENT_ITEM_TYPE, "555-0202", Phone.TYPE_HOME, null);
        addData(bob, Phone.CONTENT_ITEM_TYPE, "555 0303", Phone.TYPE_WORK, null);
        // The tests expect Bob's WhatsApp number to be tied to his work number, not to the home
        // one.
        addData(bob, WHATSAPP, null, 0, "+15550303");
        long carla = addContact("Carla Diaz", false, true);
        addData(carla, Phone.CONTENT_ITEM_TYPE, "555 0404", Phone.TYPE_MOBILE, null);
        addData(carla, Email.CONTENT_ITEM_TYPE, "carla@example.com", Email.TYPE_HOME, null);
    }

    /** Launches MainActivity, then creates the service from the intent it sent, and lets it load. */
    static FloatingService startApp() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The activity only sends a start intent, which Robolectric records without creating the
        // service. The service is therefore built here from that intent, and taking it also
        // removes it from the recorded starts.
        Intent sent = shadowOf(app()).getNextStartedService();
        FloatingService service = Robolectric.buildService(FloatingService.class, sent).create().get();
        // Runs what the service posted to the main looper while starting, so its lists are loaded
        // when startApp returns.
        idle();
        return service;
    }

    static List<View> windows(FloatingService service) {
        // The shadow's view list holds each window the service added and has not removed. Tests
        // address some windows by position: index 1 is the background behind the open panel.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    static CustomPanel panel(FloatingService service) {
        // Returns null when no CustomPanel window exists; callers such as rows then fail on it.
        for (View view : windows(service)) if (view instanceof CustomPanel) return (CustomPanel) view;
        return null;
    }

    /** The titles of the items, section headers marked with '#'. */
    static List<String> titles(List<Item> items) {
        List<String> titles = new ArrayList<>();
        // For example, a section titled "Apps" becomes "# Apps".
        for (Item item : items) titles.add((item instanceof ItemSection ? "# " : "") + item.getTitle());
        return titles;
    }

    /** The titles of the panel list's rows. */
    static List<String> rows(FloatingService service) {
        // Reads the adapter's items rather than the ListView's child views, so rows off screen are
        // included and no layout pass is needed.
        ListAdapter adapter = ((ListView) panel(service).findViewById(R.id.listView)).getAdapter();
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) items.add((Item) adapter.getItem(i));
        return titles(items);
    }

    static View head(FloatingService service) {
        for (View view : windows(service)) if (view.findViewById(R.id.head) != null) return view;
        return null;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A tap on the view, then time for the panel's animations. */
    static void tap(View view) {
        // Down and up come back to back with no time between them, which the head takes as a tap.
        // HeadTest.choose lets a second pass between them to get a long press.
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, MotionEvent.ACTION_UP, 5, 5);
        settle();
    }

    static boolean isOpen(FloatingService service) {
        CustomPanel panel = panel(service);
        // Open means the panel window is visible and its container has slid fully into place. A
        // hidden panel, or one still off by any translation, counts as closed.
        return panel.getVisibility() == View.VISIBLE && panel.findViewById(R.id.container).getTranslationX() == 0;
    }

    static void settle() {
        // Moves the main looper's clock one second ahead, running the delayed tasks due in that
        // time, such as animation steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void idle() {
        // Runs only the tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
