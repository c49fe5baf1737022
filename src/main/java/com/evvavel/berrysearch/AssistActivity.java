/*
 * Invisible launcher activity that starts the floating service if needed, asks it to open its
 * panel, logs any failure to Crashlytics, and then closes itself.
 */
package com.evvavel.berrysearch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;

public class AssistActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            if (!FloatingService.isRunning() || FloatingService.Instance == null)
                startService(new Intent(this, FloatingService.class));
            // Passing true requests the open panel state.
            FloatingService.Instance.changePanelState(true);
        } catch (Exception e) {
            Crashlytics.logException(e);
        } finally {
            // Runs in finally so the activity closes even when the panel call throws.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
