/*
 * Keeps the activity, the GL view and the data path in static fields, which the constructor sets,
 * so the static getters return the values of the most recently constructed instance. resume and
 * pause bracket the GL view and the camera capture around the native callbacks, and stop also
 * drops the GL view through softStop. The native methods that are not private are called by
 * OFGLCameraView's renderer and by OFGestureListener.
 */
package cc.midevia;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;

import com.daltenix.CameraThread;

/**
 * Java side of the OF app. It keeps the activity, its GL view and the app data directory for the
 * static getters, drives the GL view and the camera capture through the activity's lifecycle and
 * hands lifecycle, key, menu and touch events to the native app.
 */
public class OFAndroid {
	private static Activity ofActivity;
	private static OFGLCameraView mGLView;
	private static String dataPath;

	public OFAndroid(Activity activity) {
		ofActivity = activity;
		// The data path is captured once here, and DalteNixOnDeviceCollectionManager builds its
		// collections root from it.
		dataPath = activity.getFilesDir().getAbsolutePath();
	}

	public static Activity getActivity() {
		return ofActivity;
	}

	public static Context getContext() {
		return ofActivity;
	}

	public static String getAppDataDirectory() {
		return dataPath;
	}

	public static OFGLCameraView getGLView() {
		return mGLView;
	}

	/**
	 * The given view becomes the GL view, and its touches and clicks go to the native app.
	 */
	public static void setGLView(OFGLCameraView view) {
		mGLView = view;
		// Each call gives the view a new OFGestureListener, whose touches go to onTouch.
		view.enableTouchEvents(new OFGestureListener());
	}

	public void resume() {
		if (mGLView != null)
			mGLView.onResume();
		// The order on resume is GL view, then camera capture, then the native app; pause runs the
		// same steps with their pause counterparts.
		CameraThread.Instance(ofActivity).startCapture();
		onResume();
	}

	public void pause() {
		if (mGLView != null)
			mGLView.onPause();
		CameraThread.Instance(ofActivity).stopCapture();
		onPause();
	}

	/**
	 * Releases the GL view without stopping the native app. The camera is released by pause() and stop().
	 */
	public void softStop() {
		if (mGLView != null)
			mGLView.disableOFTouchEvents();
		// The view is forgotten but not paused, so getGLView returns null until setGLView is
		// called again.
		mGLView = null;
	}

	public void stop() {
		softStop();
		CameraThread.Instance(ofActivity).stopCapture();
		onStop();
	}

	public static boolean keyDown(int keyCode, KeyEvent event) {
		// The native side receives the key's Unicode character, which KeyEvent reports as 0 for
		// keys that produce none.
		return onKeyDown(keyCode, event.getUnicodeChar());
	}

	public static boolean keyUp(int keyCode, KeyEvent event) {
		return onKeyUp(keyCode, event.getUnicodeChar());
	}

	public static boolean menuItemSelected(int id) {
		return onMenuItemSelected(id);
	}

	// Native methods
	private static native void onResume();
	private static native void onPause();
	private static native void onStop();
	private static native boolean onKeyDown(int keyCode, int unicodeChar);
	private static native boolean onKeyUp(int keyCode, int unicodeChar);
	private static native boolean onMenuItemSelected(int id);
	static native void onTouch(int action, float x, float y);
	static native void onClick();
	static native void onSurfaceCreated();
	static native void onSurfaceChanged(int width, int height);
	static native void render();
}
