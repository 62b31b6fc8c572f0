/*
 * Fans camera preview events out to registered consumers and converts each NV21 preview frame to
 * RGBA on this handler thread. start() must run before frames are accepted, because it creates the
 * Handler on the thread's looper; until then onPreviewFrame drops every frame. mProcessing is set
 * on the caller's thread and cleared on the hub thread only after every consumer has had
 * onPreviewRGBAFrame and then onProcessingDone, so at most one frame is in flight. The consumer
 * list is copy-on-write, so registering during a dispatch does not disturb the loop that is
 * running.
 */
package com.daltenix;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the camera's preview start and frames to its consumers. Each NV21 frame is converted to
 * RGBA on the hub's thread; frames that arrive while one is being processed are dropped.
 */
class VideoCaptureConsumerHub extends HandlerThread {

	interface RGBAVideoCaptureConsumer {
		void onPreviewStarted(int bufferSize, int width, int height);
		void onCameraOpenFailed();
		void onPreviewRGBAFrame(byte[] RGBAframe);
		void onReadyToSetPreviewDisplay(int width, int height);
		void onProcessingDone();
	}

	private static VideoCaptureConsumerHub instance = null;

	private final CopyOnWriteArrayList<RGBAVideoCaptureConsumer> mConsumers = new CopyOnWriteArrayList<RGBAVideoCaptureConsumer>();
	private Handler mHandler;
	private volatile boolean mProcessing = false;

	static synchronized VideoCaptureConsumerHub Instance() {
		if (instance == null) {
			instance = new VideoCaptureConsumerHub();
		}
		return instance;
	}

	private VideoCaptureConsumerHub() {
		super("VideoCaptureConsumerHub");
	}

	@Override
	public synchronized void start() {
		super.start();
		mHandler = new Handler(getLooper());
	}

	void requestRGBAFrames(RGBAVideoCaptureConsumer consumer, boolean request) {
		if (request) {
			// A consumer that is already present is not added again, so it never gets the same
			// frame twice.
			mConsumers.addIfAbsent(consumer);
		} else {
			mConsumers.remove(consumer);
		}
	}

	void onPreviewStarted(int bufferSize, int width, int height) {
		for (RGBAVideoCaptureConsumer consumer : mConsumers) {
			// Each consumer is told the preview size before it learns that the preview has
			// started.
			consumer.onReadyToSetPreviewDisplay(width, height);
			consumer.onPreviewStarted(bufferSize, width, height);
		}
	}

	void onPreviewFrame(byte[] nv21, final int width, final int height) {
		if (mHandler == null || mProcessing) {
			return;
		}
		mProcessing = true;
		// The camera reuses its buffer, so the frame is copied before it is handed over.
		final byte[] frame = nv21.clone();
		mHandler.post(new Runnable() {
			public void run() {
				// All consumers receive the same RGBA array, so a consumer that changes it changes
				// it for the others.
				byte[] rgba = nv21ToRGBA(frame, width, height);
				for (RGBAVideoCaptureConsumer consumer : mConsumers) {
					consumer.onPreviewRGBAFrame(rgba);
				}
				for (RGBAVideoCaptureConsumer consumer : mConsumers) {
					consumer.onProcessingDone();
				}
				mProcessing = false;
			}
		});
	}

	/**
	 * NV21: a full-size Y plane, then interleaved V and U at half resolution.
	 */
	static byte[] nv21ToRGBA(byte[] nv21, int width, int height) {
		byte[] rgba = new byte[width * height * 4];
		int frameSize = width * height;
		for (int j = 0; j < height; j++) {
			// Two luma rows share one chroma row, and each chroma row holds width bytes of V/U
			// pairs. Example: pixel (3,5) in a 640-wide frame reads V at frameSize + 1280 + 2 and
			// U in the byte right after it.
			int uvRow = frameSize + (j >> 1) * width;
			for (int i = 0; i < width; i++) {
				int y = (nv21[j * width + i] & 0xff) - 16;
				int v = (nv21[uvRow + (i & ~1)] & 0xff) - 128;
				int u = (nv21[uvRow + (i & ~1) + 1] & 0xff) - 128;
				// The arithmetic is fixed-point with ten fractional bits: 1192/1024 is about
				// 1.164, and clamp shifts the sum back down. Luma below 16 is treated as black.
				int y1192 = 1192 * Math.max(y, 0);
				int rgbaIndex = (j * width + i) * 4;
				rgba[rgbaIndex] = clamp(y1192 + 1634 * v);
				rgba[rgbaIndex + 1] = clamp(y1192 - 833 * v - 400 * u);
				rgba[rgbaIndex + 2] = clamp(y1192 + 2066 * u);
				rgba[rgbaIndex + 3] = (byte) 0xff;
			}
		}
		return rgba;
	}

	private static byte clamp(int value) {
		// A negative sum stays negative after the arithmetic shift and becomes 0; anything above
		// 255 becomes 255.
		return (byte) Math.min(255, Math.max(0, value >> 10));
	}
}
