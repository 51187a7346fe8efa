/*
 * Drives ExampleActivity through create, start and resume, then runs the main Looper's queued
 * work. It clicks the button twice, pauses the activity, and waits for the library's task thread,
 * so every upload is attempted before the test ends. Nothing is asserted: the output is what
 * reaches the server at track.url.
 */
package com.lorvalix.track.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorvalix.track.manager.CaptureServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs ExampleActivity as Android would: mvn -q test -Dtest=ExampleRun -Dtrack.url=http://127.0.0.1:8080/
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		controller.get().button.performClick();
		controller.get().button.performClick();
		controller.pause();
		CaptureServer.drain();
	}
}
