package com.evvavel.berrysearch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchStartsServiceShowsInstructionsAndSavedKeypad() {
        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().putInt("keypad", 1).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent started = shadowOf(Device.app()).getNextStartedService();
        assertEquals(FloatingService.class.getName(), started.getComponent().getClassName());
        TextView instructions = activity.findViewById(R.id.instructions);
        assertEquals(Html.fromHtml(activity.getString(R.string.instructions)).toString(), instructions.getText().toString());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.keypadType)).getSelectedItemPosition());
    }
}
