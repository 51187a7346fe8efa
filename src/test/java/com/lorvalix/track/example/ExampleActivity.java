/*
 * A plain Activity wired to the library. onCreate turns on debug logging and calls init with the
 * url from the track.url system property or a local default. It then installs the crash handler,
 * sets a user id and shows one button whose clicks send a buy event. Each onResume records a page
 * entry and reports a NumberFormatException it provokes and catches; onPause records the leave.
 */
package com.lorvalix.track.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.lorvalix.track.UCarTrack;
import com.lorvalix.track.constants.TrackConstants;

/**
 * An app's screen that uses the library: pages, a button's events and a caught error.
 */
public class ExampleActivity extends Activity {

	/**
	 * ExampleRun clicks the button through this field.
	 */
	Button button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UCarTrack.setDebugEnabled(true);
		UCarTrack.init(this, TrackConstants.SendPolicy.POST_NOW,
				System.getProperty("track.url", "http://127.0.0.1:8080/"), "Example", "local");
		UCarTrack.setCrashHandler(this);
		UCarTrack.setUserId("example-user");

		button = new Button(this);
		button.setText("Buy");
		button.setOnClickListener(v -> UCarTrack.onEvent(this, "buy", "Buy button"));
		setContentView(button);
	}

	@Override
	protected void onResume() {
		super.onResume();
		UCarTrack.onResume(this);
		try {
			Integer.parseInt("not a number");
		} catch (NumberFormatException e) {
			UCarTrack.onError(this, e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		UCarTrack.onPause(this);
	}
}
