/*
 * A process-wide singleton HandlerThread. start() creates its handler and the
 * OFAndroidVideoGrabber, and startCapture and stopCapture post their work onto this thread, so
 * start() must have run before either is called. The grabber reports preview start and frames back
 * here, and they pass on to the VideoCaptureConsumerHub together with the preview size recorded at
 * start.
 */
package com.daltenix;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import cc.midevia.OFAndroidCameraThread;
import cc.midevia.OFAndroidVideoGrabber;

/**
 * The activity's handle on the camera. It starts and stops the capture of the OF video grabber,
 * which owns the camera, and passes the preview start and the frames to its consumer. The first
 * preview start hands the running grabber to the SDK's camera.
 */
public class CameraThread extends HandlerThread implements OFAndroidCameraThread.CameraEventHandler {

	public interface OnCameraClosedListener {
		void onCameraClosed();
	}

	static final int PREVIEW_WIDTH = 640;
	static final int PREVIEW_HEIGHT = 480;

	private static CameraThread instance = null;

	private Handler mHandler;
	private OFAndroidVideoGrabber mGrabber;
	private VideoCaptureConsumerHub mConsumer;
	private OnCameraClosedListener mOnCameraClosedListener;
	private int mWidth;
	private int mHeight;

	/**
	 * @param context the app context; the camera thread is shared by all activities
	 */
	public static synchronized CameraThread Instance(Context context) {
		// The first call creates the thread without starting it.
		if (instance == null) {
			instance = new CameraThread();
		}
		return instance;
	}

	private CameraThread() {
		super("CameraThread");
	}

	@Override
	public synchronized void start() {
		super.start();
		// getLooper blocks until the thread's looper exists, so the handler can be built right
		// after super.start().
		mHandler = new Handler(getLooper());
		mGrabber = new OFAndroidVideoGrabber(this);
	}

	void setVideoCaptureConsumer(VideoCaptureConsumerHub consumer) {
		mConsumer = consumer;
	}

	void setOnCameraClosedListener(OnCameraClosedListener listener) {
		mOnCameraClosedListener = listener;
	}

	/** Opens the camera and starts its preview */
	public void startCapture() {
		mHandler.post(new Runnable() {
			public void run() {
				// Always asks for PREVIEW_WIDTH by PREVIEW_HEIGHT; the size given to
				// onPreviewStarted is the one the camera delivered.
				mGrabber.startGrabber(PREVIEW_WIDTH, PREVIEW_HEIGHT);
			}
		});
	}

	/** Stops the preview and releases the camera, then tells the closed listener */
	public void stopCapture() {
		mHandler.post(new Runnable() {
			public void run() {
				// stopGrabber blocks this thread until the camera is released or its timeout
				// passes, so the closed listener runs only after that.
				mGrabber.stopGrabber();
				if (mOnCameraClosedListener != null) {
					mOnCameraClosedListener.onCameraClosed();
				}
			}
		});
	}

	@Override
	public void onPreviewStarted(int bufferSize, int width, int height, int defaultFrameOrientation) {
		// The size is kept for onPreviewFrame, which passes it along with each frame.
		mWidth = width;
		mHeight = height;
		ImplDalteNixCameraOF camera = CraftARSDK.mCameraOF;
		// The SDK's camera gets this grabber only when it holds a different one, so later preview
		// starts leave it unchanged.
		if (camera != null && camera.ofVideoGrabber != mGrabber) {
			camera.setVideoGrabber(mGrabber);
		}
		if (mConsumer != null) {
			mConsumer.onPreviewStarted(bufferSize, width, height);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data) {
		if (mConsumer != null) {
			mConsumer.onPreviewFrame(data, mWidth, mHeight);
		}
	}
}
