/*
 * Drives ExampleActivity through one recognition round. It points StandInCamera at the image,
 * starts StandInRecognitionServer on the collection folder and launches the activity with the
 * server's URLs. It then pumps the main looper until a click has been reported or 20 seconds have
 * passed, and sends its single tap once a drawn content has also been reported loaded by the
 * activity.
 */
package com.example.daltenix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.daltenix.DalteNixTrackingContent;
import com.daltenix.StandInCamera;
import com.daltenix.StandInEngine;
import com.daltenix.StandInRecognitionServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

/**
 * Runs the example app under Robolectric against the engine, camera and recognition stand-ins:
 * mvn -Pexample test [-Dexample.collection=DIR] [-Dexample.token=TOKEN] [-Dexample.image=FILE]
 * The camera shows the image; once a loaded content has been drawn the launcher taps the camera view.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

	@Test
	public void run() throws Exception {
		// The defaults resolve against the working directory, and the image defaults to poster.png
		// inside the collection folder.
		File collection = new File(System.getProperty("example.collection", "example/collection"));
		String token = System.getProperty("example.token", "example_token");
		String image = System.getProperty("example.image", new File(collection, "poster.png").getPath());
		System.setProperty(StandInCamera.IMAGE_PROPERTY, image);
		// Registers camera 0 with Robolectric's camera shadow, with orientation 90.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);

		StandInRecognitionServer server = StandInRecognitionServer.start(collection);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
				.putExtra("connectUrl", server.connectUrl()).putExtra("searchUrl", server.searchUrl())
				.putExtra("token", token);
		// setup() runs the activity through create, start, postCreate, resume and visible before
		// returning.
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
		ExampleActivity app = controller.get();
		boolean tapped = false;
		long end = System.currentTimeMillis() + 20000;
		// The loop ends on the first report that contains "click", or after 20000 ms; nothing is
		// asserted, so a timeout still lets the test finish.
		while (System.currentTimeMillis() < end && !app.reports.toString().contains("click")) {
			// Runs the main-thread tasks queued since the last pass, and the 20 ms sleep below
			// lets other threads make progress between passes.
			shadowOf(Looper.getMainLooper()).idle();
			if (!tapped && loadedContentDrawn(app)) {
				tapped = true;
				tap(app.findViewById(android.R.id.content));
			}
			Thread.sleep(20);
		}
		// The activity is torn down before the server stops.
		controller.pause().stop().destroy();
		server.stop();
		System.out.println("[example] done");
	}

	/** Whether the engine stand-in has drawn a content that the app reported loaded */
	private static boolean loadedContentDrawn(ExampleActivity app) {
		// A content counts only when the engine has drawn it and the activity has reported it
		// loaded, matched by the exact report text of onContentLoaded.
		for (Object content : StandInEngine.drawnContents()) {
			if (app.reports.contains("content loaded: " + ((DalteNixTrackingContent) content).getUUID())) {
				return true;
			}
		}
		return false;
	}

	private static void tap(View content) {
		// android.R.id.content holds the view passed to setContentView, here the camera view, as
		// child 0; a down and an up at (10, 10) with the same time form one tap.
		View cameraView = ((android.view.ViewGroup) content).getChildAt(0);
		long now = SystemClock.uptimeMillis();
		cameraView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		cameraView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
	}
}
