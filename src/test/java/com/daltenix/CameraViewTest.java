/*
 * Checks the order in which DalteNixCameraView hands touches and clicks to the engine and to the
 * app's listeners. It also checks that, with the engine's touch events disabled, only the app gets
 * them. Events are read back from StandInEngine's list, filtered to touches and clicks.
 */
package com.daltenix;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import cc.midevia.OFAndroid;

/**
 * DalteNixCameraView dispatches touches and clicks to the engine, then to the app.
 */
public class CameraViewTest extends SdkTestBase {

	@Test
	public void downThenUpMakesOneClickAndTheEngineSeesEachEventFirst() {
		startApp();
		DalteNixCameraView view = (DalteNixCameraView) OFAndroid.getGLView();
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				StandInEngine.event("app touch " + event.getAction());
				// Returning false lets the view go on to its own click handling.
				return false;
			}
		});
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				StandInEngine.event("app click");
			}
		});
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		// Action 0 is down and 1 is up. The click, engine first, is recorded before the touch
		// entries of the up event.
		assertEquals(Arrays.asList("touch 0", "app touch 0", "click", "app click", "touch 1", "app touch 1"),
				filter(StandInEngine.events()));
	}

	@Test
	public void withOfTouchEventsDisabledOnlyTheAppListensAndUpWithoutDownIsNoClick() {
		startApp();
		DalteNixCameraView view = (DalteNixCameraView) OFAndroid.getGLView();
		view.disableOFTouchEvents();
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				StandInEngine.event("app click");
			}
		});
		long now = SystemClock.uptimeMillis();
		// A lone up makes no click; only the down and up that follow make one, and only the app
		// sees it.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(Arrays.asList("app click"), filter(StandInEngine.events()));
	}

	private static List<String> filter(List<String> all) {
		List<String> events = new ArrayList<String>();
		for (String e : all) {
			if (e.contains("touch") || e.contains("click")) events.add(e);
		}
		return events;
	}
}
