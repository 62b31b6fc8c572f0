/*
 * Checks that the activity's lifecycle, display rotation, keys and menu items reach the SDK and
 * its engine. Each test starts an App through the base class helpers and drives the activity
 * controller. It then waits on the app's recorded calls, StandInEngine's event list and
 * StandInCamera's counters, and uses runFor to show that nothing more happens.
 */
package com.daltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import cc.midevia.OFAndroid;

/**
 * The app activity's lifecycle, orientation, keys and menus drive the SDK.
 */
public class AppLifecycleTest extends SdkTestBase {

	@Test
	public void pauseReleasesTheCameraAndResumeReopensIt() {
		final App app = startApp();
		controller.pause();
		// Release is asynchronous, so the test waits for the app's callback before it checks the
		// paused flag and the engine event.
		waitFor("camera release", new Callable<Boolean>() {
			public Boolean call() {
				return app.calls.contains("released");
			}
		});
		assertTrue(CraftARSDK.mAppPaused);
		assertTrue(StandInEngine.events().contains("app pause"));
		final int frames = app.previewFrames;
		controller.resume();
		// The count must grow by more than one frame, so a single frame already in flight at
		// resume cannot pass the check alone.
		waitFor("frames after resume", new Callable<Boolean>() {
			public Boolean call() {
				return app.previewFrames > frames + 1;
			}
		});
		// There are two openings in total: the first start and the reopen after resume.
		assertEquals(2, StandInCamera.opened);
		assertFalse(CraftARSDK.mAppPaused);
	}

	@Test
	public void finishStopsTheOfAppOnceAndForwardsFinish() {
		App app = startApp();
		final AtomicInteger finished = new AtomicInteger();
		AppEventForwarder.addAppEventListener(new AppEventListener() {
			public void onAppResume() {}
			public void onAppPause() {}
			public void onAppFinish() {
				finished.incrementAndGet();
			}
		});
		// Finishing twice stops the engine's app only once, while every finish still reaches the
		// listener.
		app.finish();
		app.finish();
		assertNull(app.activityOfApp());
		assertEquals(1, Collections.frequency(StandInEngine.events(), "app stop"));
		assertEquals(2, finished.get());
		// The renderer's static instance is cleared, as well as the activity reference.
		assertNull(ReflectionHelpers.getStaticField(DalteNixRenderer.class, "self"));
		assertCameraReleased(app);
		controller.pause().stop().destroy();
		assertTrue(app.isFinishing());

		// Started again in the same process, the app gets its preview, frames and a picture.
		App again = startApp();
		assertTrue(again.calls.contains("preview 640x480"));
		CraftARSDK.getCamera().setImageHandler(handler);
		assertTrue(CraftARSDK.getCamera().takePicture());
		assertTrue(nextImage() instanceof DalteNixImage);
	}

	/** The camera tells the app it is released, and serves no more frames */
	static void assertCameraReleased(final App app) {
		waitFor("camera release", new Callable<Boolean>() {
			public Boolean call() {
				return app.calls.contains("released");
			}
		});
		int served = StandInCamera.framesServed;
		// The frame count is read after release and must not move during 300 ms of running.
		runFor(300);
		assertEquals(served, StandInCamera.framesServed);
	}

	@Test
	public void destroyWithoutFinishSoftStops() {
		startApp();
		// Destroy without finish removes the GL view but sends no app stop to the engine.
		controller.pause().stop().destroy();
		assertNull(OFAndroid.getGLView());
		assertFalse(StandInEngine.events().contains("app stop"));
	}

	@Test
	public void aRecreatedActivityTakesOverTheFrames() {
		final App old = startApp();
		controller.recreate();
		// Once the new activity gets frames, the old activity's count must stay still.
		CameraPictureTest.waitFrames(controller.get());
		int oldFrames = old.previewFrames;
		runFor(300);
		assertEquals(oldFrames, old.previewFrames);
	}

	@Test
	public void aCameraThatCannotOpenShowsTheCameraErrorDialog() {
		StandInCamera.failToOpen = true;
		final App app = Robolectric.buildActivity(App.class).setup().get();
		waitFor("camera error dialog", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Camera error", shadowOf(dialog).getTitle().toString());
		// Clicking the positive button and idling the main looper lets the dialog's action finish
		// the activity.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(app.isFinishing());
	}

	@Test
	public void aDisplayRotationReachesTheSdkAndA90DegreeTurnTheContents() throws Exception {
		App app = startApp();
		final AtomicInteger destroyed = new AtomicInteger();
		// A minimal item with a name and tracking data, enough to build a trackable item that
		// holds the content.
		JSONObject json = new JSONObject("{\"item\":{\"uuid\":\"u1\",\"name\":\"poster\"},"
				+ "\"tracking\":{\"data\":\"AAEC\"}}");
		DalteNixItemAR item = new DalteNixItemAR(json);
		item.addContent(new DalteNixTrackingContentImage("http://example.invalid/a.png") {
			@Override
			public void onDestroyedForOrientationChange() {
				destroyed.incrementAndGet();
			}
		});
		CraftARSDK.getTracking().addItem(item);
		Object listener = ReflectionHelpers.getField(app, "mOrientationListener");
		// The first rotation sets a baseline at 0. The quarter turn to 90 must reach the engine
		// and destroy the content once.
		rotate(app, listener, Surface.ROTATION_0, 0);
		rotate(app, listener, Surface.ROTATION_90, 90);
		assertEquals(Surface.ROTATION_90, StandInEngine.interfaceRotation);
		assertEquals(1, destroyed.get());
		assertTrue(StandInEngine.events().contains("destroyed for orientation change"));
		assertTrue(StandInEngine.events().contains("orientation changed"));
		// Going from 90 to 270 is a half turn, and the destroyed count stays at 1.
		rotate(app, listener, Surface.ROTATION_270, 270);
		assertEquals(1, destroyed.get());
	}

	private static void rotate(App app, Object listener, int rotation, int degrees) {
		// The display's rotation is set first, then the private orientation listener is called by
		// reflection, so both report the same turn.
		WindowManager wm = (WindowManager) app.getSystemService(android.content.Context.WINDOW_SERVICE);
		shadowOf(wm.getDefaultDisplay()).setRotation(rotation);
		ReflectionHelpers.callInstanceMethod(listener, "onOrientationChanged",
				ClassParameter.from(int.class, degrees));
	}

	@Test
	public void keysAndMenuItemsGoToTheEngineFirstThenToTheActivity() {
		App app = startApp();
		// An ordinary key goes to the engine and the activity does not consume it.
		assertFalse(app.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(StandInEngine.events().contains("key down " + KeyEvent.KEYCODE_A));
		app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// FLAG_TRACKING marks the up event as tracked from its down event, which the activity
		// needs before it treats back as a press that finishes it.
		app.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent.changeFlags(
				new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK), KeyEvent.FLAG_TRACKING));
		assertTrue(StandInEngine.events().contains("key up " + KeyEvent.KEYCODE_BACK));
		assertTrue(app.isFinishing());
		assertCameraReleased(app);
		// Menu item 7 reaches the engine, and the activity does not consume it.
		assertFalse(app.onOptionsItemSelected(new RoboMenuItem(7)));
		assertTrue(StandInEngine.events().contains("menu 7"));
	}
}
