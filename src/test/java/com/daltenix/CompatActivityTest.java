/*
 * Runs the SDK under DalteNixActivityCompat, the AppCompat base activity. CompatApp records its
 * callbacks in a thread-safe list and counts full-size RGBA frames. The tests check start, frames
 * reaching both the app and the engine, orientation, camera release and reopen on pause and
 * resume, finish, recreation, and a camera that cannot open. waitCall waits until a named callback
 * has been recorded.
 */
package com.daltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * DalteNixActivityCompat as the base activity of an AppCompat app.
 */
public class CompatActivityTest extends SdkTestBase {

	public static class CompatApp extends DalteNixActivityCompat {
		final List<String> calls = new CopyOnWriteArrayList<String>();
		volatile int rgbaFrames;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// The theme is set before super.onCreate, because an AppCompat activity needs an
			// AppCompat theme when it builds its window.
			setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat);
			super.onCreate(savedInstanceState);
			setContentView(new DalteNixCameraView(this));
		}

		@Override
		public void onPostCreate() {
			calls.add("postCreate");
		}

		@Override
		public void onPreviewStarted(int width, int height) {
			calls.add("preview " + width + "x" + height);
		}

		@Override
		public void onPreviewFrame(byte[] rgbaFrame) {
			// Only 640x480 RGBA frames, 1228800 bytes each, are counted.
			if (rgbaFrame.length == 640 * 480 * 4) rgbaFrames++;
		}

		@Override
		public void onCameraOpenFailed() {
			calls.add("open failed");
		}

		@Override
		public void onCameraReleased() {
			calls.add("released");
		}
	}

	static void waitCall(final CompatApp app, final String call) {
		waitFor(call, new Callable<Boolean>() {
			public Boolean call() {
				return app.calls.contains(call);
			}
		});
	}

	@Test
	public void anAppCompatAppRunsTheCameraAndForwardsItsLifecycle() {
		final List<String> appEvents = new CopyOnWriteArrayList<String>();
		AppEventForwarder.addAppEventListener(new AppEventListener() {
			public void onAppResume() { appEvents.add("resume"); }
			public void onAppPause() { appEvents.add("pause"); }
			public void onAppFinish() { appEvents.add("finish"); }
		});
		// setup() runs create, start, postCreate, resume and visible in one call.
		ActivityController<CompatApp> controller = Robolectric.buildActivity(CompatApp.class).setup();
		final CompatApp app = controller.get();
		assertTrue(app.activityOfApp() != null);
		waitCall(app, "preview 640x480");
		waitFor("RGBA frames in the app and the engine", new Callable<Boolean>() {
			public Boolean call() {
				return app.rgbaFrames > 1 && StandInEngine.framesReceived > 1;
			}
		});
		assertEquals(1, StandInCamera.opened);

		Object listener = ReflectionHelpers.getField(app, "mOrientationListener");
		// Even a 10-degree reading reaches the engine as an orientation change.
		ReflectionHelpers.callInstanceMethod(listener, "onOrientationChanged", ClassParameter.from(int.class, 10));
		assertTrue(StandInEngine.events().contains("orientation changed"));

		controller.pause();
		// Pausing releases the camera; resuming opens it a second time.
		waitCall(app, "released");
		controller.resume();
		waitFor("camera reopened", new Callable<Boolean>() {
			public Boolean call() {
				return StandInCamera.opened == 2;
			}
		});
		app.onBackPressed();
		assertTrue(app.isFinishing());
		// Only the first four forwarded events are compared, in order: resume, pause, resume,
		// finish.
		assertEquals("[resume, pause, resume, finish]", appEvents.subList(0, 4).toString());
		assertEquals(1, java.util.Collections.frequency(StandInEngine.events(), "app stop"));
	}

	@Test
	public void aRecreatedAppCompatActivityLeavesTheFramesAndTheSensorToTheNewOne() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// An accelerometer is added so the activity has a sensor to register a listener with.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<CompatApp> controller = Robolectric.buildActivity(CompatApp.class).setup();
		final CompatApp old = controller.get();
		waitCall(old, "preview 640x480");
		controller.recreate();
		final CompatApp app = controller.get();
		waitFor("frames in the new activity", new Callable<Boolean>() {
			public Boolean call() {
				return app.rgbaFrames > 1;
			}
		});
		int oldFrames = old.rgbaFrames;
		runFor(300);
		// The old activity gets no more frames, and only one sensor listener remains after the
		// recreation.
		assertEquals(oldFrames, old.rgbaFrames);
		assertEquals(1, shadowOf(sensors).getListeners().size());
	}

	@Test
	public void aCameraThatCannotOpenReachesTheAppCompatActivity() {
		StandInCamera.failToOpen = true;
		CompatApp app = Robolectric.buildActivity(CompatApp.class).setup().get();
		// The open failure reaches the app through onCameraOpenFailed.
		waitCall(app, "open failed");
	}
}
