/*
 * Checks pictures, preview freeze and restart, camera parameters, focus requests and scene
 * captures through the app. Pictures arrive through the base class's image handler and are read
 * back in order with nextImage, which gives either a DalteNixImage or an error message. camera()
 * reaches the android.hardware.Camera inside the camera thread by reflection, so its parameters
 * and shadow can be checked. waitFrames waits for at least two new preview frames.
 */
package com.daltenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import cc.midevia.OFAndroid;
import cc.midevia.OFAndroidCameraThread;

/**
 * Pictures, preview freeze and restart, focus and scene captures from the app.
 */
public class CameraPictureTest extends SdkTestBase {
	static Camera camera() {
		OFAndroidCameraThread thread = CraftARSDK.mCameraOF.ofVideoGrabber.getCameraThread();
		return ReflectionHelpers.getField(thread, "mCamera");
	}

	static void waitFrames(final App app) {
		final int frames = app.previewFrames;
		waitFor("frames", new Callable<Boolean>() {
			public Boolean call() {
				return app.previewFrames > frames + 1;
			}
		});
	}

	@Test
	public void aPictureIsAJpegWithAShortSideOf240AndCanBeSearched() throws Exception {
		// A picture asked before the preview starts is refused and does not block the next one.
		controller = Robolectric.buildActivity(App.class).create();
		DalteNixCamera camera = CraftARSDK.getCamera();
		camera.setImageHandler(handler);
		// The activity is only created, so the preview has not started and the request is refused.
		assertFalse(camera.takePicture());
		App app = controller.start().postCreate(null).resume().visible().get();
		waitFrames(app);
		assertTrue(camera.takePicture());
		// A second request while the first is pending is refused, and the handler gets the refusal
		// message before the picture itself.
		assertFalse(camera.takePicture());
		assertEquals("Camera picture format not supported", nextImage());
		DalteNixImage picture = (DalteNixImage) nextImage();
		Bitmap bitmap = BitmapFactory.decodeByteArray(picture.getByteArrayOutputStream().toByteArray(), 0,
				picture.getByteArrayOutputStream().size());
		// The picture is scaled so that its short side is 240.
		assertEquals(240, Math.min(bitmap.getWidth(), bitmap.getHeight()));

		StandInRecognitionServer server = StandInRecognitionServer.start(COLLECTION);
		try {
			final List<Object> answers = new CopyOnWriteArrayList<Object>();
			DalteNixCloudRecognition cloud = CraftARSDK.getCloudRecognition();
			cloud.setSearchUrl(server.searchUrl());
			cloud.setResponseHandler(new DalteNixResponseHandler() {
				public void connectCompleted() {}
				public void searchCompleted(java.util.ArrayList<DalteNixItem> results) {
					answers.add(results.get(0).getItemName());
				}
				public void requestFailedResponse(int code, DalteNixCloudRecognitionError error) {}
			});
			// The same picture is sent to the server started with COLLECTION, which must answer
			// with the item named Poster.
			cloud.searchWithImage(RecognitionTest.TOKEN, picture);
			waitFor("search answer", new Callable<Boolean>() {
				public Boolean call() {
					return answers.contains("Poster");
				}
			});
		} finally {
			server.stop();
		}

		// The picture ended the capture: another one before the restart is refused, not lost.
		assertTrue(camera.takePicture());
		assertEquals("Camera picture format not supported", nextImage());
		camera.restartCameraPreview();
		waitFrames(app);
		// Frames already on their way may still arrive after the freeze, so the count is read
		// after 200 ms and must then stay still for 300 ms.
		camera.freezePreview();
		runFor(200);
		final int frozen = app.previewFrames;
		runFor(300);
		assertEquals(frozen, app.previewFrames);
		camera.restartCameraPreview();
		waitFrames(app);
		assertTrue(camera.takePicture());
		assertTrue(nextImage() instanceof DalteNixImage);
	}

	@Test
	public void aPictureInAnotherFormatReportsTheError() throws Exception {
		startApp();
		CraftARSDK.getCamera().setImageHandler(handler);
		// NV21 is set as the picture format, which the SDK does not accept, so the handler gets
		// the error message instead of an image.
		CraftARSDK.mCameraOF.ofVideoGrabber.getCameraThread().updateCameraParams(new OFAndroidCameraThread.CameraParamsTask() {
			public void updateCameraParams(Camera.Parameters params) {
				params.setPictureFormat(ImageFormat.NV21);
			}
		});
		assertTrue(CraftARSDK.getCamera().takePicture());
		assertEquals("Camera picture format not supported", nextImage());
	}

	@Test
	public void jpegsLoseTheirExifSegments() {
		// The input holds a six-byte APP1 segment, a five-byte APP0 segment, then the start of
		// scan; the result keeps every byte except the APP1 ones.
		byte[] jpeg = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe1, 0, 4, 1, 2, (byte) 0xff, (byte) 0xe0, 0, 3, 7,
				(byte) 0xff, (byte) 0xda, 0, 2, 9, 9, (byte) 0xff, (byte) 0xd9};
		ByteArrayOutputStream stripped = UtilsImage.removeEXIFfromJpegByteArray(jpeg);
		assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0, 3, 7,
				(byte) 0xff, (byte) 0xda, 0, 2, 9, 9, (byte) 0xff, (byte) 0xd9}, stripped.toByteArray());
	}

	@Test
	public void theCameraThreadSetsItsParametersAndFocusesOnRequestAndOnTouch() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
		startApp();
		Camera.Parameters params = camera().getParameters();
		int[] fps = new int[2];
		params.getPreviewFpsRange(fps);
		// The preview fps range is given in thousandths, so 15000 means 15 fps at both ends.
		assertArrayEquals(new int[] {15000, 15000}, fps);
		assertEquals(640, params.getPreviewSize().width);
		assertEquals(75, params.getJpegQuality());
		assertEquals(ConfCamera.autoFocusModes[2], params.getFocusMode());
		assertEquals(320, params.getPictureSize().width);

		// Completing the pending focus means that each later wait sees only a new request.
		shadowOf(camera()).invokeAutoFocusCallback(true, camera());
		CraftARSDK.getCamera().triggerFocus();
		waitFor("focus", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(camera()).hasRequestedAutoFocus();
			}
		});
		shadowOf(camera()).invokeAutoFocusCallback(true, camera());
		long now = SystemClock.uptimeMillis();
		OFAndroid.getGLView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		waitFor("focus on touch", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(camera()).hasRequestedAutoFocus();
			}
		});
		// In auto mode the camera thread also focuses every 3 seconds.
		shadowOf(camera()).invokeAutoFocusCallback(true, camera());
		// Moving the clock forward 3100 ms passes the 3-second period.
		org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(3100));
		waitFor("periodic focus", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(camera()).hasRequestedAutoFocus();
			}
		});
	}

	@Test
	public void aSceneCaptureGivesTheSceneAndASecondRequestWaits() throws Exception {
		File red = File.createTempFile("red", ".png");
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(java.awt.Color.RED);
		g.fillRect(0, 0, 64, 48);
		ImageIO.write(image, "png", red);
		// StandInCamera reads its image from this property; a plain red 64x48 picture keeps the
		// color check below simple.
		System.setProperty(StandInCamera.IMAGE_PROPERTY, red.getPath());
		App app = startApp();
		final Bitmap[] scene = new Bitmap[1];
		assertTrue(app.takeARSceneCapture(new DalteNixActivity.TakeARSceneCallback() {
			public void onARSceneCaptured(Bitmap image) {
				scene[0] = image;
			}
		}));
		// A second capture while the first is pending is refused, so its null callback is never
		// used.
		assertFalse(app.takeARSceneCapture(null));
		waitFor("scene", new Callable<Boolean>() {
			public Boolean call() {
				return scene[0] != null;
			}
		});
		// The scene has the preview's size, 640x480, not the 64x48 size of the source image.
		assertEquals(640, scene[0].getWidth());
		assertEquals(480, scene[0].getHeight());
		int pixel = scene[0].getPixel(320, 240);
		// The centre pixel must be mostly red; the thresholds allow some change in the color
		// values.
		assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 60 && Color.green(pixel) < 60);
	}
}
