/*
 * Sends touch events through the GL view onto a content that the render loop has drawn, and
 * records what reaches the listeners in one shared list. Each test sets a content factory, adds
 * the item to tracking, starts tracking and waits until StandInEngine reports the content drawn
 * before touching. Contents built by DalteNixContentFactory also notify the listeners set on
 * CraftARSDK, each right after the content's own listener. Image buttons open their hyperlink as
 * an ACTION_VIEW intent, whose data is checked.
 */
package com.daltenix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cc.midevia.OFAndroid;

/**
 * Touches on a ready content reach its listeners (and, for on-device contents, the SDK-wide ones).
 */
public class ContentTouchTest extends SdkTestBase {

	/**
	 * Shared by every Recorder, so content-level and SDK-wide callbacks land in one order. The
	 * assertions compare that order through toString. It is a thread-safe list.
	 */
	final List<String> events = new CopyOnWriteArrayList<String>();

	/**
	 * One instance serves as both touch and click listener and tags each event with its name, so
	 * events from the content and from the SDK stay apart.
	 */
	class Recorder implements DalteNixTouchEventInterface.OnTouchEventListener, DalteNixTouchEventInterface.OnContentClickListener {
		final String who;

		Recorder(String who) {
			this.who = who;
		}

		public void onTouchIn(DalteNixTrackingContent c) { events.add(who + " in"); }
		public void onTouchOut(DalteNixTrackingContent c) { events.add(who + " out"); }
		public void onTouchDown(DalteNixTrackingContent c) { events.add(who + " down"); }
		public void onTouchUp(DalteNixTrackingContent c) { events.add(who + " up"); }
		public void onClick(DalteNixTrackingContent c) { events.add(who + " click"); }
	}

	/**
	 * The item wraps the single content in a version 2 contents_v2 list, so the content is element
	 * 0. The factory must be set before the item is built, because it decides the content class.
	 * The method returns only after the content is among the drawn contents.
	 */
	private DalteNixTrackingContent trackedContent(DalteNixTrackingContentFactory factory, String json) throws Exception {
		DalteNixItemAR.setContentFactory(factory);
		DalteNixItemAR item = ContentsTest.item("{\"version\":2,\"contents_v2\":[" + json + "]}");
		final DalteNixTrackingContent content = item.getContents().get(0);
		CraftARSDK.getTracking().addItem(item);
		CraftARSDK.getTracking().startTracking();
		waitFor("content drawn", new Callable<Boolean>() {
			public Boolean call() {
				return StandInEngine.drawnContents().contains(content);
			}
		});
		return content;
	}

	/**
	 * Only x varies, and y is fixed at 5. Idling the main looper after each dispatch runs whatever
	 * the dispatch queued on the main thread before the next event is sent.
	 */
	private void touch(int action, float x) {
		long now = SystemClock.uptimeMillis();
		OFAndroid.getGLView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 5, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * The sequence is down at x 5, a move to -50, back to 5, then up. Leaving gives out, returning
	 * gives in, and per the first test an up on the content after that still ends in a click.
	 */
	private void downOutInUp() {
		touch(MotionEvent.ACTION_DOWN, 5);
		touch(MotionEvent.ACTION_MOVE, -50);
		touch(MotionEvent.ACTION_MOVE, 5);
		touch(MotionEvent.ACTION_UP, 5);
	}

	@Test
	public void aTouchedCloudContentGetsDownOutInUpAndClick() throws Exception {
		startApp();
		DalteNixTrackingContent content = trackedContent(new DalteNixTrackingContentFactory(), ContentsTest.IMAGE);
		Recorder listener = new Recorder("content");
		content.setContentTouchEventListener(listener);
		content.setContentClickListener(listener);
		downOutInUp();
		assertEquals("[content down, content out, content in, content up, content click]", events.toString());
	}

	@Test
	public void anOnDeviceContentAlsoTellsTheSdkWideListeners() throws Exception {
		startApp();
		DalteNixTrackingContent content = trackedContent(new DalteNixContentFactory(), ContentsTest.IMAGE);
		Recorder listener = new Recorder("content");
		content.setContentTouchEventListener(listener);
		content.setContentClickListener(listener);
		// Set after the content's own listeners, and the expected order puts each content event
		// before its sdk twin.
		CraftARSDK.setContentTouchListener(new Recorder("sdk"));
		CraftARSDK.setContentClickListener(new Recorder("sdk"));
		downOutInUp();
		assertEquals("[content down, sdk down, content out, sdk out, content in, sdk in, content up, sdk up, content click, sdk click]",
				events.toString());
	}

	@Test
	public void anImageButtonOpensItsHyperlinkInTheBrowser() throws Exception {
		App app = startApp();
		trackedContent(new DalteNixTrackingContentFactory(), ContentsTest.BUTTON.replace("media/", "http://example.invalid/"));
		touch(MotionEvent.ACTION_DOWN, 5);
		touch(MotionEvent.ACTION_UP, 5);
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.invalid/shop", browser.getDataString());

		// Drops the first button's draw records so that the drawn list reflects only the second
		// button.
		StandInEngine.drawnContents.clear();
		// This time the hyperlink already carries https, and the expected data shows it kept
		// unchanged.
		trackedContent(new DalteNixContentFactory(), ContentsTest.BUTTON.replace("example.invalid/shop", "https://example.invalid/s"));
		touch(MotionEvent.ACTION_DOWN, 5);
		touch(MotionEvent.ACTION_UP, 5);
		assertEquals("https://example.invalid/s", shadowOf(app).getNextStartedActivity().getDataString());
	}
}
