/*
 * Sends each touch's masked action and view coordinates to OFAndroid.onTouch, and returns true so
 * the view keeps receiving the rest of the gesture.
 */
package cc.midevia;

import android.view.MotionEvent;
import android.view.View;

/**
 * Passes the touches and clicks of the GL view to the native app.
 */
public class OFGestureListener implements View.OnClickListener {

	public final View.OnTouchListener touchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			OFAndroid.onTouch(event.getActionMasked(), event.getX(), event.getY());
			return true;
		}
	};

	public void onClick(View v) {
		OFAndroid.onClick();
	}
}
