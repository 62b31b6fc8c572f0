/*
 * The renderer's callbacks run on the GL thread and call straight into OFAndroid's native surface
 * and render methods. Touches go to the gesture listener set through enableTouchEvents, and to the
 * default handling once that listener is cleared.
 */
package cc.midevia;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL surface on which the native app draws the camera image and the AR contents. It renders when
 * asked to (requestRender), and passes its touches to the native app while touch events are
 * enabled.
 */
public class OFGLCameraView extends GLSurfaceView {

	private OFGestureListener mGestureListener;

	public OFGLCameraView(Context context) {
		super(context);
		setup();
	}

	public OFGLCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	private void setup() {
		// In a layout editor preview, no GL renderer is set up.
		if (isInEditMode()) return;
		setEGLContextClientVersion(2);
		setRenderer(new Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				OFAndroid.onSurfaceCreated();
			}

			public void onSurfaceChanged(GL10 gl, int width, int height) {
				OFAndroid.onSurfaceChanged(width, height);
			}

			public void onDrawFrame(GL10 gl) {
				OFAndroid.render();
			}
		});
		// Set after setRenderer because GLSurfaceView needs its renderer before a render mode.
		// With WHEN_DIRTY, onDrawFrame runs only after requestRender or a surface change.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public void enableTouchEvents(OFGestureListener l) {
		mGestureListener = l;
	}

	public void disableOFTouchEvents() {
		mGestureListener = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mGestureListener != null)
			return mGestureListener.touchListener.onTouch(this, event);
		return super.onTouchEvent(event);
	}
}
