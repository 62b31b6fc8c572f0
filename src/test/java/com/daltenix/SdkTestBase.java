/*
 * Runs the SDK inside a Robolectric activity and gives the tests their shared setup, teardown and
 * waiting helpers. resetStandIns runs before each test. It clears StandInEngine and StandInCamera,
 * points the camera's image property at the collection's poster, and registers a back camera at
 * index 0 mounted at 90 degrees. resetSdk runs after each test: it stops the camera and consumer
 * threads and nulls the SDK's static singletons and fields by reflection, so no static state
 * reaches the next test. startApp builds App, whose onCreate attaches a camera view and calls
 * CraftARSDK.init, then blocks until frames arrive; all waiting idles the main looper between
 * real-time sleeps.
 */
package com.daltenix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import cc.midevia.OFAndroid;

/**
 * Starts the SDK in an app activity as an app does, on the engine and camera stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	/**
	 * Resolved against the working directory once, when the class loads, so the tests must run
	 * from the module folder for the poster to be found.
	 */
	static final File COLLECTION = new File("src/test/resources/collection").getAbsoluteFile();

	/** An app activity that uses the SDK the way an app does */
	public static class App extends DalteNixActivity {
		/**
		 * Copy-on-write so a test can read the recorded callback order while callbacks may still
		 * be adding to it.
		 */
		final List<String> calls = new CopyOnWriteArrayList<String>();
		/**
		 * Counts the frames delivered to onPreviewFrame; startApp waits until it passes 1, so at
		 * least two frames have arrived.
		 */
		volatile int previewFrames;
		volatile int lastFrameLength;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			DalteNixCameraView cameraView = new DalteNixCameraView(this);
			setContentView(cameraView);
			setCameraView(cameraView);
			CraftARSDK.init(getApplicationContext(), this);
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
			lastFrameLength = rgbaFrame.length;
			previewFrames++;
		}

		@Override
		public void onCameraPreviewStarted() {
			calls.add("camera preview started");
		}

		@Override
		public void onCameraReleased() {
			calls.add("released");
		}
	}

	ActivityController<App> controller;

	/** Pictures and picture errors that the camera gives the handler */
	final List<Object> images = new CopyOnWriteArrayList<Object>();

	/**
	 * Records both outcomes in images in arrival order, so a test takes pictures and errors alike
	 * through nextImage and tells them apart by type: DalteNixImage or String.
	 */
	final DalteNixImageHandler handler = new DalteNixImageHandler() {
		public void requestImageReceived(DalteNixImage image) {
			images.add(image);
		}

		public void requestImageError(String error) {
			images.add(error);
		}
	};

	/**
	 * Waits up to waitFor's ten seconds, then removes and returns the oldest entry; each call
	 * consumes one result, so two pictures need two calls.
	 */
	Object nextImage() {
		waitFor("an image", new Callable<Boolean>() {
			public Boolean call() {
				return !images.isEmpty();
			}
		});
		return images.remove(0);
	}

	@Before
	public void resetStandIns() {
		StandInEngine.reset();
		StandInCamera.reset();
		System.setProperty(StandInCamera.IMAGE_PROPERTY, new File(COLLECTION, "poster.png").getPath());
		// Tests that need another mounting add their own info for index 0 after this runs,
		// replacing this one.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
	}

	@After
	public void resetSdk() throws InterruptedException {
		CameraThread cameraThread = ReflectionHelpers.getStaticField(CameraThread.class, "instance");
		// Only a live camera thread is stopped, its grabber first; a thread that never started or
		// already ended is left alone.
		if (cameraThread != null && cameraThread.isAlive()) {
			((cc.midevia.OFAndroidVideoGrabber) ReflectionHelpers.getField(cameraThread, "mGrabber")).stopGrabber();
			cameraThread.quit();
		}
		VideoCaptureConsumerHub hub = ReflectionHelpers.getStaticField(VideoCaptureConsumerHub.class, "instance");
		if (hub != null) {
			hub.quit();
			// Waits at most two seconds; if the hub thread is still running, teardown goes on and
			// its instance field is cleared anyway.
			hub.join(2000);
		}
		// Robolectric keeps static fields between tests, so each singleton's instance field is
		// nulled to keep this test's objects from the next one.
		for (Class<?> singleton : new Class<?>[] {CameraThread.class, VideoCaptureConsumerHub.class,
				ImplDalteNixTracking.class, DalteNixOnDeviceCollectionManager.class}) {
			ReflectionHelpers.setStaticField(singleton, "instance", null);
		}
		ReflectionHelpers.setStaticField(DalteNixRenderer.class, "self", null);
		ReflectionHelpers.setStaticField(ImplDalteNixTracking.class, "mIsTracking", false);
		ReflectionHelpers.setStaticField(ImplDalteNixTracking.class, "freeTrialExpired", false);
		ReflectionHelpers.setStaticField(DalteNixActivity.class, "lastOrientation", -1);
		// VideoContentTest swaps the factory through setContentFactory; a fresh
		// DalteNixTrackingContentFactory keeps that choice out of later tests.
		ReflectionHelpers.setStaticField(DalteNixItemAR.class, "mContentFactory", new DalteNixTrackingContentFactory());
		for (String field : new String[] {"mCloudRecognition", "mTracking", "mCameraOF", "mContentRenderer",
				"mContext", "mActivity", "onTrackingExpiredHandler", "mContentTouchListener", "mContentClickListener"}) {
			ReflectionHelpers.setStaticField(CraftARSDK.class, field, null);
		}
		ReflectionHelpers.setStaticField(CraftARSDK.class, "mAppPaused", false);
		((List<?>) ReflectionHelpers.getStaticField(AppEventForwarder.class, "listeners")).clear();
		ReflectionHelpers.setStaticField(OFAndroid.class, "mGLView", null);
	}

	/** Starts the app activity and waits for its first camera frames */
	App startApp() {
		// setup drives create, start, postCreate, resume and visible, so CraftARSDK.init and the
		// resume have both run when it returns.
		controller = Robolectric.buildActivity(App.class).setup();
		final App app = controller.get();
		waitFor("camera frames", new Callable<Boolean>() {
			public Boolean call() {
				return app.previewFrames > 1;
			}
		});
		return app;
	}

	/** Lets the threads work for the given real time while the main looper runs */
	static void runFor(long millis) {
		// Uses the wall clock, not Robolectric's clock, because the camera feeder and the SDK
		// threads work in real time; the last idle runs whatever they posted during the final
		// sleep.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds */
	static void waitFor(String what, Callable<Boolean> condition) {
		// A ten-second limit on the wall clock. fail throws an AssertionError, which is an Error
		// and passes the catch unchanged; only exceptions from the condition or the sleep are
		// wrapped.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) return;
				if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
