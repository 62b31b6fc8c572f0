/*
 * Drives ImplDalteNixTracking through the SDK while StandInEngine answers for the engine. arItem
 * builds items from JSON with base64 tracking data; items are added, and they become tracked once
 * frames arrive. StandInEngine stores every reference it receives and, on each frame, reports each
 * one as found with an identity rotation and zero translation, so any turn that a test expects is
 * what the SDK applies for the camera mounting and the interface rotation. waitTracked polls
 * isTracked through waitFor. The trial test depends on StandInEngine counting tracked time on
 * Robolectric's clock, which only ShadowSystemClock.advanceBy moves.
 */
package com.daltenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.Camera;
import android.opengl.Matrix;
import android.util.Base64;
import android.view.Surface;
import android.view.WindowManager;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Tracking of AR items from the app: adding, the per-frame results, stopping, the free trial.
 */
public class TrackingTest extends SdkTestBase {

	/** A content that counts its tracking callbacks */
	static class CountingContent extends DalteNixTrackingContentImage {
		final AtomicInteger started = new AtomicInteger(), lost = new AtomicInteger();

		CountingContent() {
			super("http://example.invalid/a.png");
		}

		@Override
		protected void trackingStarted() {
			started.incrementAndGet();
		}

		@Override
		protected void trackingLost() {
			lost.incrementAndGet();
		}
	}

	/**
	 * Builds the JSON that the DalteNixItemAR constructor reads: item.uuid and item.name, both set
	 * to uuid, and tracking.data holding the encoded reference.
	 */
	static DalteNixItemAR arItem(String uuid, String trackingData) throws Exception {
		return new DalteNixItemAR(new JSONObject().put("item", new JSONObject().put("uuid", uuid).put("name", uuid))
				.put("tracking", new JSONObject().put("data", trackingData)));
	}

	static String base64(String text) {
		// getBytes uses the platform charset; for the ASCII texts here, the decoded bytes equal
		// the ones the assertions compare.
		return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
	}

	static void waitTracked(final DalteNixItemAR item) {
		waitFor("tracked item", new Callable<Boolean>() {
			public Boolean call() {
				return item.isTracked();
			}
		});
	}

	@Test
	public void itemsAddedBeforeTheTrackerIsReadyAreTrackedOnEachFrame() throws Exception {
		final DalteNixItemAR item = arItem("u1", base64("reference"));
		CountingContent content = new CountingContent();
		item.addContent(content);
		ImplDalteNixTracking tracking = ImplDalteNixTracking.Instance();
		tracking.addItem(item);
		// Before startApp no tracking module has reached the engine, so startTracking returns
		// false and no reference is stored; the item added here is registered only once the app
		// starts.
		assertFalse(tracking.startTracking());
		assertTrue(StandInEngine.references.isEmpty());
		startApp();
		waitTracked(item);
		// mReferenceId is the id returned by StandInEngine's addReference, so the stored bytes are
		// the decoded tracking data.
		assertArrayEquals("reference".getBytes(), StandInEngine.references.get(item.mReferenceId));
		assertEquals(1, content.started.get());
		// Camera frames turned 90 degrees, interface at 0: the pose turns 270 degrees about z.
		float[] expected = new float[16];
		Matrix.setRotateM(expected, 0, 270, 0, 0, 1);
		assertArrayEquals(expected, item.getItemRotation(), 1e-5f);

		// Stopping clears isTracked and calls trackingLost once without waiting for a frame;
		// removing the item then drops its reference and its contents.
		CraftARSDK.getTracking().stopTracking();
		assertFalse(item.isTracked());
		assertEquals(1, content.lost.get());
		CraftARSDK.getTracking().removeItem(item);
		assertTrue(StandInEngine.references.isEmpty());
		assertTrue(item.getContents().isEmpty());
	}

	@Test
	public void thePoseFollowsTheInterfaceRotation() throws Exception {
		App app = startApp();
		WindowManager wm = (WindowManager) app.getSystemService(android.content.Context.WINDOW_SERVICE);
		// handleInterfaceRotation runs after setRotation so that the SDK sees ROTATION_90. With
		// the camera at 90 as well, the test expects no turn: identity rotation and zero
		// translation.
		shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		CraftARSDK.handleInterfaceRotation();
		final DalteNixItemAR item = arItem("u1", base64("reference"));
		CraftARSDK.getTracking().addItem(item);
		CraftARSDK.getTracking().startTracking();
		waitTracked(item);
		float[] identity = new float[16];
		Matrix.setIdentityM(identity, 0);
		assertArrayEquals(identity, item.getItemRotation(), 1e-5f);
		assertArrayEquals(new float[] {0, 0, 0}, item.getItemTranslation(), 0);
	}

	@Test
	public void aCameraMountedAt270DegreesTurnsThePoseBy90() throws Exception {
		// Replaces the info that resetStandIns added for index 0; facing keeps its default of 0,
		// CAMERA_FACING_BACK. At 270 with the interface at 0, the expected turn is 90 degrees,
		// against 270 for the 90-degree mount.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.orientation = 270;
		ShadowCamera.addCameraInfo(0, info);
		startApp();
		final DalteNixItemAR item = arItem("u1", base64("reference"));
		CraftARSDK.getTracking().addItem(item);
		CraftARSDK.getTracking().startTracking();
		waitTracked(item);
		float[] expected = new float[16];
		Matrix.setRotateM(expected, 0, 90, 0, 0, 1);
		assertArrayEquals(expected, item.getItemRotation(), 1e-5f);
	}

	@Test
	public void badOrRepeatedItemsAreRefusedOrIgnored() throws Exception {
		startApp();
		DalteNixTracking tracking = CraftARSDK.getTracking();
		// Both an empty string and text that is not base64 are refused with error code 1, and
		// neither leaves a reference, as the later size check of 1 shows.
		for (String data : new String[] {"", "%%not base64%%"}) {
			try {
				tracking.addItem(arItem("bad", data));
				fail("added tracking data '" + data + "'");
			} catch (CraftARSDKException e) {
				assertEquals(1, e.getErrorCode());
			}
		}
		// The same object added twice and a second object with uuid u1 all end in one reference,
		// so items are told apart by uuid.
		DalteNixItemAR item = arItem("u1", base64("reference"));
		tracking.addItem(item);
		tracking.addItem(item);
		tracking.addItem(arItem("u1", base64("other")));
		assertEquals(1, StandInEngine.references.size());
		tracking.removeAllItems();
		assertTrue(StandInEngine.references.isEmpty());
		assertEquals(0, ImplDalteNixTracking.allItems().size());
	}

	@Test
	public void theFreeTrialEndsTrackingAfter90SecondsAndRefusesToStartAgain() throws Exception {
		App app = startApp();
		final DalteNixItemAR item = arItem("u1", base64("reference"));
		CountingContent content = new CountingContent();
		item.addContent(content);
		// Setting a key does not lift the trial here, because StandInEngine never checks one.
		CraftARSDK.setSDKLicenseKey("any key");
		CraftARSDK.getTracking().addItem(item);
		assertTrue(CraftARSDK.getTracking().startTracking());
		waitTracked(item);
		// Moves Robolectric's clock by 91 seconds: on the next frame, 0 tracked ms plus the 91000
		// ms since the start reaches FREE_TRIAL_MS of 90000, so StandInEngine calls
		// onTrackingFreeTrialExpired.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(91));
		waitFor("trial dialog", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Trial expired", shadowOf(dialog).getTitle().toString());
		// Expiry removes every item, untracks the item and stops the engine's tracking, as well as
		// showing the dialog.
		assertEquals(0, ImplDalteNixTracking.allItems().size());
		assertFalse(item.isTracked());
		assertFalse(StandInEngine.trackingRunning);

		ShadowAlertDialog.reset();
		// Once the trial has expired, startTracking is refused and shows the dialog again when the
		// looper runs; with the activity paused it is still refused but shows nothing.
		assertFalse(CraftARSDK.getTracking().startTracking());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Trial expired", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		ShadowAlertDialog.reset();
		controller.pause();
		assertFalse(CraftARSDK.getTracking().startTracking());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
