/*
 * STAND-IN for the camera device: a Robolectric shadow of android.hardware.Camera, built on
 * Robolectric's ShadowCamera. While the preview runs it serves NV21 preview frames at the preview
 * size (and frame rate), and takePicture gives JPEG data at the picture size, both made from the
 * image file named by the system property "daltenix.camera.image", so that frame and picture jobs
 * run on an image that a person chooses. Frames and pictures arrive on the looper of the thread
 * that opened the camera, as on a device. Listed in src/test/resources/robolectric.properties;
 * see README.md.
 */
package com.daltenix;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class StandInCamera extends ShadowCamera {
	public static final String IMAGE_PROPERTY = "daltenix.camera.image";

	/** Set by a test: the next opens fail, as with a camera that another app holds */
	public static volatile boolean failToOpen = false;
	public static volatile int opened = 0;
	public static volatile int framesServed = 0;

	@RealObject private Camera realCamera;
	private Handler mHandler;
	private final ArrayDeque<byte[]> mBuffers = new ArrayDeque<byte[]>();
	private Camera.PreviewCallback mCallback;
	private volatile boolean mPreviewing;
	private byte[] mFrame;
	private int[] mFpsRange;

	public static void reset() {
		failToOpen = false;
		opened = 0;
		framesServed = 0;
	}

	@Implementation
	protected static Camera open() {
		if (failToOpen) {
			throw new RuntimeException("Fail to connect to camera service");
		}
		Camera camera = ShadowCamera.open();
		opened++;
		// Pictures are JPEG unless an app asks for another format, as on a device.
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPictureFormat(ImageFormat.JPEG);
		camera.setParameters(parameters);
		StandInCamera shadow = (StandInCamera) org.robolectric.shadow.api.Shadow.extract(camera);
		shadow.mHandler = new Handler(Looper.myLooper());
		return camera;
	}

	/** Like a device, the camera refuses a new preview frame rate range that it does not list. */
	@Implementation
	protected void setParameters(Camera.Parameters parameters) {
		int[] range = new int[2];
		parameters.getPreviewFpsRange(range);
		boolean supported = mFpsRange == null || java.util.Arrays.equals(range, mFpsRange);
		for (int[] listed : parameters.getSupportedPreviewFpsRange()) {
			supported |= java.util.Arrays.equals(range, listed);
		}
		if (!supported) {
			throw new RuntimeException("setParameters failed");
		}
		mFpsRange = range;
		super.setParameters(parameters);
	}

	@Implementation
	protected void addCallbackBuffer(byte[] buffer) {
		synchronized (mBuffers) {
			mBuffers.add(buffer);
		}
	}

	@Implementation
	protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
		mCallback = callback;
		super.setPreviewCallbackWithBuffer(callback);
	}

	@Implementation
	protected void startPreview() {
		super.startPreview();
		Camera.Size size = getParameters().getPreviewSize();
		// mFrame is computed once for each startPreview, so every frame repeats the same picture,
		// whereas a device's frames change with the scene.
		mFrame = nv21(image(size.width, size.height));
		mPreviewing = true;
		int[] fps = new int[2];
		getParameters().getPreviewFpsRange(fps);
		final long period = 1000000L / Math.max(1000, fps[1]);
		// Real time paces the frames: Robolectric's clock only moves when a test moves it.
		Thread feeder = new Thread("StandInCameraFrames") {
			public void run() {
				try {
					while (mPreviewing) {
						Thread.sleep(period);
						mHandler.post(new Runnable() {
							public void run() {
								if (mPreviewing) serveFrame();
							}
						});
					}
				} catch (InterruptedException e) {
					// preview ended
				}
			}
		};
		feeder.setDaemon(true);
		feeder.start();
	}

	@Implementation
	protected void stopPreview() {
		mPreviewing = false;
		super.stopPreview();
	}

	@Implementation
	protected void release() {
		mPreviewing = false;
		super.release();
	}

	private void serveFrame() {
		byte[] buffer;
		synchronized (mBuffers) {
			buffer = mBuffers.poll();
		}
		if (buffer == null || mCallback == null) return;
		System.arraycopy(mFrame, 0, buffer, 0, Math.min(mFrame.length, buffer.length));
		framesServed++;
		mCallback.onPreviewFrame(buffer, realCamera);
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			final Camera.PictureCallback jpeg) {
		// The shutter and raw callbacks are never called here, whereas Android's Camera calls a
		// non-null shutter callback at capture and a non-null raw callback before the JPEG one.
		mPreviewing = false;
		final Camera.Size size = getParameters().getPictureSize();
		mHandler.post(new Runnable() {
			public void run() {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try {
					ImageIO.write(image(size.width, size.height), "jpg", out);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				jpeg.onPictureTaken(out.toByteArray(), realCamera);
			}
		});
	}

	/** The chosen image scaled to the given size */
	static BufferedImage image(int width, int height) {
		String path = System.getProperty(IMAGE_PROPERTY);
		if (path == null) {
			throw new IllegalStateException("Name the camera's image with -D" + IMAGE_PROPERTY + "=<file>");
		}
		try {
			BufferedImage source = ImageIO.read(new File(path));
			if (source == null) throw new IOException("not an image: " + path);
			BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = scaled.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(source, 0, 0, width, height, null);
			g.dispose();
			return scaled;
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the camera's image " + path, e);
		}
	}

	/** NV21: the Y plane, then interleaved V and U for each 2x2 block */
	static byte[] nv21(BufferedImage image) {
		int w = image.getWidth(), h = image.getHeight();
		byte[] out = new byte[w * h * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int rgb = image.getRGB(x, y);
				int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
				out[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				if ((y & 1) == 0 && (x & 1) == 0) {
					int uv = w * h + (y >> 1) * w + x;
					out[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
					out[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
				}
			}
		}
		return out;
	}
}
