/*
 * Checks video contents from both factories against Robolectric's MediaPlayer shadow. registerClip
 * registers an empty temporary mp4 with ShadowMediaPlayer as a 10000 ms clip, so players can
 * prepare and seek it. trackedVideo builds an item through ContentsTest.item with one video, sets
 * the shadow's video size by reflection, starts tracking, and waits for status 3 and playback. The
 * event "video 320x180" shows that the load went through StandInEngine's videoLoaded. player and
 * playing reach the MediaPlayer through the private mVideoPlayer and mMediaPlayer fields, so
 * renaming those fields breaks these tests.
 */
package com.daltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Video contents play with the tracking and the app, and in full screen.
 */
public class VideoContentTest extends SdkTestBase {
	String clip;

	@Before
	public void registerClip() throws Exception {
		// Only the path matters: ShadowMediaPlayer looks up the registered media info by this data
		// source, and the file itself stays empty.
		clip = File.createTempFile("clip", ".mp4").getPath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(10000, 0));
	}

	static MediaPlayer player(DalteNixTrackingContent video) {
		return ReflectionHelpers.getField(ReflectionHelpers.getField(video, "mVideoPlayer"), "mMediaPlayer");
	}

	static boolean playing(DalteNixTrackingContent video) {
		return shadowOf(player(video)).isReallyPlaying();
	}

	DalteNixTrackingContent trackedVideo(DalteNixTrackingContentFactory factory, String options) throws Exception {
		DalteNixItemAR.setContentFactory(factory);
		DalteNixItemAR item = ContentsTest.item("{\"version\":2,\"contents_v2\":[{\"type\":\"video\",\"video_url\":\""
				+ clip + "\"" + options + "}]}");
		final DalteNixTrackingContent video = item.getContents().get(0);
		ShadowMediaPlayer shadow = shadowOf(player(video));
		// Set before tracking starts, so the load sees 320x180, which the event check below
		// confirms.
		ReflectionHelpers.setField(shadow, "videoWidth", 320);
		ReflectionHelpers.setField(shadow, "videoHeight", 180);
		CraftARSDK.getTracking().addItem(item);
		CraftARSDK.getTracking().startTracking();
		waitFor("video ready and playing", new Callable<Boolean>() {
			public Boolean call() {
				return video.getStatus() == 3 && playing(video);
			}
		});
		assertTrue(StandInEngine.events().contains("video 320x180"));
		return video;
	}

	@Test
	public void aCloudVideoPlaysWithTrackingAndAnswersItsControls() throws Exception {
		startApp();
		final DalteNixTrackingContentVideo video = (DalteNixTrackingContentVideo) trackedVideo(
				new DalteNixTrackingContentFactory(), ",\"loop\":true");
		video.pause();
		assertFalse(playing(video));
		// A float seek is a fraction of the 10000 ms clip, so 0.5 gives 5000; the int seek below
		// is in milliseconds. Seeks complete on the main looper, so the looper is idled before
		// each position check.
		video.seekTo(0.5f);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5000, video.getPositionMS());
		video.seekTo(1200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1200, video.getPositionMS());
		video.setMuted(true);
		assertEquals(0f, shadowOf(player(video)).getLeftVolume(), 0);
		video.setMuted(false);
		assertEquals(1f, shadowOf(player(video)).getLeftVolume(), 0);
		video.play();
		// 9000 ms stays inside the 10000 ms clip, so this check does not depend on looping.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
		assertTrue(playing(video));
		video.stop();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(playing(video));
		// stop, unlike pause, returns the position to 0.
		assertEquals(0, video.getPositionMS());

		// Stopping tracking pauses a playing video. With mAutoPlay off, tracking again leaves it
		// paused; valueAt(0) is the one item that trackedVideo added.
		video.play();
		CraftARSDK.getTracking().stopTracking();
		assertFalse(playing(video));
		// Without autoplay, tracking does not start it again.
		video.mAutoPlay = false;
		CraftARSDK.getTracking().startTracking();
		TrackingTest.waitTracked(ImplDalteNixTracking.allItems().valueAt(0));
		runFor(100);
		assertFalse(playing(video));
	}

	@Test
	public void anOnDeviceVideoPausesWithTheAppAndPlaysAgainWhenTracked() throws Exception {
		startApp();
		// The item's second video has no video_url: it is rejected and must not hear the app resume.
		final DalteNixContentVideo video = (DalteNixContentVideo) trackedVideo(new DalteNixContentFactory(),
				"},{\"type\":\"video\"");
		// setVolume sets the level that unmuting restores: 0.4 comes back after the mute and
		// unmute, not 1 as for the cloud video.
		video.setVolume(0.4f);
		video.setMuted(true);
		video.setMuted(false);
		assertEquals(0.4f, shadowOf(player(video)).getLeftVolume(), 1e-6);
		// Pausing the activity pauses the video; after resume, playback returns asynchronously,
		// hence the wait.
		controller.pause();
		assertFalse(playing(video));
		controller.resume();
		waitFor("playing again", new Callable<Boolean>() {
			public Boolean call() {
				return playing(video);
			}
		});
		// Muted, it stays silent when tracking starts it again or the app plays it.
		video.setMuted(true);
		CraftARSDK.getTracking().stopTracking();
		CraftARSDK.getTracking().startTracking();
		waitFor("playing when tracked again", new Callable<Boolean>() {
			public Boolean call() {
				return playing(video);
			}
		});
		// Gives later frames real time to run, so a volume raised by a restart would show in the
		// check.
		runFor(100);
		assertEquals(0f, shadowOf(player(video)).getLeftVolume(), 0);
		video.play();
		assertEquals(0f, shadowOf(player(video)).getLeftVolume(), 0);
		// With autoplay off and the video paused, restarting tracking leaves it paused through 500
		// ms of looper time.
		video.setAutoPlay(false);
		video.pause();
		CraftARSDK.getTracking().stopTracking();
		CraftARSDK.getTracking().startTracking();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(playing(video));
	}

	@Test
	public void fullScreenPlaysFromThePositionAndReturnsTheReachedOne() throws Exception {
		App app = startApp();
		DalteNixTrackingContentVideo video = (DalteNixTrackingContentVideo) trackedVideo(new DalteNixTrackingContentFactory(), "");
		// The full-screen activity gets the clip path and starts at 2500 ms; on finish it returns
		// the reached 4000 ms as EXTRA_RESUME_TIME with RESULT_OK.
		video.seekTo(2500);
		shadowOf(Looper.getMainLooper()).idle();
		video.toogleFullScreen();
		shadowOf(Looper.getMainLooper()).idle();
		// The activity must be started for a result, because the result is how the reached
		// position comes back to the app.
		Intent intent = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(clip, intent.getStringExtra(DalteNixFullScreenVideoActivity.EXTRA_URI));
		ActivityController<DalteNixFullScreenVideoActivity> fullScreen =
				Robolectric.buildActivity(DalteNixFullScreenVideoActivity.class, intent).setup();
		DalteNixFullScreenVideoActivity activity = fullScreen.get();
		assertEquals(2500, activity.videoview.getCurrentPosition());
		activity.videoview.seekTo(4000);
		activity.finish();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(4000, shadowOf(activity).getResultIntent().getIntExtra(DalteNixFullScreenVideoActivity.EXTRA_RESUME_TIME, 0));
	}
}
