/*
 * Settings screen that starts the floating service when it is created, shows the HTML instructions
 * text and saves the chosen keypad type. The spinner position is kept in default shared
 * preferences under "keypad". The options menu has one toggle item whose title is rebuilt from
 * isServiceRunning each time the menu is created. Choosing the item stops or starts the service
 * and then invalidates the menu so the title follows the new state.
 */
package com.evvavel.berrysearch;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

public class MainActivity extends FragmentActivity {

	private Spinner mSpinner;

	/**
	 * Tell if the FloatingService is currently running.
	 * 
	 * @return Boolean
	 */
	private boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Scans every running service, since Integer.MAX_VALUE removes the limit, and matches
		// FloatingService by its fully qualified class name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (FloatingService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Runs on every onCreate; if the service is already running, Android delivers another
		// start command instead of creating a second instance.
		startService(new Intent(this, FloatingService.class));

		TextView instructions = (TextView) findViewById(R.id.instructions);
		instructions.setText(Html.fromHtml(getString(R.string.instructions)));

		mSpinner = (Spinner) findViewById(R.id.keypadType);
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to position 0 when nothing has been saved yet.
		int keypadPosition = preferences.getInt("keypad", 0);
		mSpinner.setSelection(keypadPosition);
		// Attached after the saved position is applied, so a callback for that initial selection
		// just writes back the same value.
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				SharedPreferences.Editor prefEditor = preferences.edit();
				prefEditor.putInt("keypad", position);
				// commit writes synchronously on the main thread and returns whether the write
				// succeeded.
				prefEditor.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		MenuItem actionOpenClose = menu.findItem(R.id.action_openclose);
		// The title says stop while the service is found running and start otherwise.
		actionOpenClose.setTitle(isServiceRunning() ? getString(R.string.action_stopservice) : getString(R.string.action_startservice));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		case R.id.action_openclose:
			if (isServiceRunning()) {
				stopService(new Intent(this, FloatingService.class));
			} else {
				startService(new Intent(this, FloatingService.class));
			}
			// Forces onCreateOptionsMenu to run again so the toggle title is checked afresh.
			invalidateOptionsMenu();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
