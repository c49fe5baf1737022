/*
 * Checks MainActivity: launching it starts FloatingService, shows the instructions rendered from
 * HTML, and preselects the keypad spinner from the "keypad" preference. Its options menu item
 * starts the service while the activity manager does not list it as running, and stops it once it
 * does. openClose builds a new RoboMenu each time, so the item's title reflects the running state
 * at that moment.
 */
package com.evvavel.berrysearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.MenuItem;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchStartsServiceShowsInstructionsAndSavedKeypad() {
        // Stored before the activity is built, so its creation reads keypad 1.
        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().putInt("keypad", 1).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent started = shadowOf(Device.app()).getNextStartedService();
        assertEquals(FloatingService.class.getName(), started.getComponent().getClassName());
        TextView instructions = activity.findViewById(R.id.instructions);
        // Compares plain text, because the view shows the string as parsed HTML.
        assertEquals(Html.fromHtml(activity.getString(R.string.instructions)).toString(), instructions.getText().toString());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.keypadType)).getSelectedItemPosition());
    }

    private static MenuItem openClose(MainActivity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.action_openclose);
    }

    @Test
    public void optionsMenuStartsOrStopsTheService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Takes the start sent by the launch, so the next start seen comes from the menu.
        shadowOf(Device.app()).getNextStartedService();
        MenuItem item = openClose(activity);
        assertEquals(activity.getString(R.string.action_startservice), item.getTitle());
        activity.onOptionsItemSelected(item);
        assertEquals(FloatingService.class.getName(), shadowOf(Device.app()).getNextStartedService().getComponent().getClassName());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, FloatingService.class);
        // A running-services list that names FloatingService makes the activity treat the service
        // as running.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        item = openClose(activity);
        assertEquals(activity.getString(R.string.action_stopservice), item.getTitle());
        activity.onOptionsItemSelected(item);
        assertEquals(FloatingService.class.getName(), shadowOf(Device.app()).getNextStoppedService().getComponent().getClassName());
        // Stopping must not send a new start as well.
        assertNull(shadowOf(Device.app()).getNextStartedService());
    }
}
