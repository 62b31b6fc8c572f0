/*
 * Sits between OFAndroidCameraThread and its user. It creates and starts the camera thread at
 * construction, forwards the capture controls to it, and passes the thread's preview events to the
 * handler given to the constructor, keeping the last frame rotation as they go by.
 */
package cc.midevia;

/**
 * Owns the camera thread: starts and stops its capture and passes preview start and frames on to
 * the given handler.
 */
public class OFAndroidVideoGrabber implements OFAndroidCameraThread.CameraEventHandler {
	/** Longest wait for the camera thread to release the camera */
	private static final long STOP_TIMEOUT_MS = 3000;

	private final OFAndroidCameraThread.CameraEventHandler mEventsHandler;
	private final OFAndroidCameraThread mCameraThread;
	private int mDefaultFrameRotation = 0;

	public OFAndroidVideoGrabber(OFAndroidCameraThread.CameraEventHandler eventsHandler) {
		mEventsHandler = eventsHandler;
		mCameraThread = new OFAndroidCameraThread(this);
		mCameraThread.start();
	}

	public OFAndroidCameraThread getCameraThread() {
		return mCameraThread;
	}

	public void startGrabber(int width, int height) {
		mCameraThread.startCapturing(width, height, 0);
	}

	/**
	 * Stops the capture and returns once the camera thread has released the camera.
	 */
	public void stopGrabber() {
		// Waits on the camera thread object's monitor, so it returns when that thread notifies or
		// after STOP_TIMEOUT_MS. An interrupt ends the wait early and sets the interrupt flag
		// again.
		synchronized (mCameraThread) {
			mCameraThread.stopCapturing();
			try {
				mCameraThread.wait(STOP_TIMEOUT_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public void takePicture(OFAndroidCameraThread.CameraPictureCallback callback) {
		mCameraThread.takePicture(callback);
	}

	public void freezePreview() {
		// Unlike stopGrabber, this returns without waiting for the camera thread.
		mCameraThread.stopCapturing();
	}

	public void restartPreview() {
		mCameraThread.restartCapture();
	}

	public int getDefaultVideoFrameRotation() {
		return mDefaultFrameRotation;
	}

	public void onPreviewStarted(int buffersize, int cw, int ch, int defaultFrameOrientation) {
		// The rotation is stored before forwarding, so the handler already reads the new value
		// through getDefaultVideoFrameRotation.
		mDefaultFrameRotation = defaultFrameOrientation;
		mEventsHandler.onPreviewStarted(buffersize, cw, ch, defaultFrameOrientation);
	}

	public void onPreviewFrame(byte[] data) {
		mEventsHandler.onPreviewFrame(data);
	}
}
