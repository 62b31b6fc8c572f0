/*
 * Plays a video as AR content by pairing a native drawing counterpart with a Java-side
 * VideoPlayer. Both constructors set the playback flags, create the native handle, then build the
 * player and start loading the movie. Load completion sets the status and may start playback.
 * After that, playback follows tracking start and loss, app pause and resume, and the public play,
 * pause, seek and volume controls. mPlayBackStatus records the intended state so that onAppResume
 * can restore it. mMuted and mVolume together decide the volume passed to the player.
 */
package com.daltenix;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import org.json.JSONObject;

public class DalteNixContentVideo extends DalteNixContent {

	/**
	 * Defaults: no transparency mask, no looping, unmuted, autoplay on.
	 */
	public DalteNixContentVideo(String videoUri) {
		this(videoUri, false, false, false, true);
	}

	/**
	 * The URI is used as given, without resolving media paths. mIsTracking starts false, so
	 * autoplay waits for tracking or a resume.
	 */
	public DalteNixContentVideo(String videoUri, boolean transparencyMask, boolean looping, boolean muted, boolean autoplay) {
		mType = ContentType.CONTENT_TYPE_VIDEO;
		mVideoUri = videoUri;
		mAutoPlay = autoplay;
		mLooping = looping;
		mMuted = muted;
		mPosterUrl = null;
		mIsTracking = false;
		mHasTransparencyMask = transparencyMask ? 1:0;
		mNativeContentPtr = createNativeVideoContent();
		mVideoPlayer = new VideoPlayer(this);			
		mVideoPlayer.loadMovie(videoUri);
	}

	public DalteNixContentVideo(JSONObject contentJSON) throws CraftARSDKException {
		super(contentJSON);
		// optString yields an empty string when the key is absent, so a missing key reaches the
		// rejection below.
		mVideoUri = contentJSON.optString("video_url"); 
		if(mVideoUri.length() <= 0) {
			// A rejected content must not receive app events.
			AppEventForwarder.removeAppEventListener(this);
			throw new CraftARSDKException(0, "Video content has no video_url field");
		}
		// A "media/clip.mp4" URI becomes "<collectionsRoot>/media/clip.mp4".
		if(mVideoUri.startsWith("media")){
			mVideoUri = DalteNixOnDeviceCollectionManager.Instance().collectionsRoot + "/" + mVideoUri;
		}
		// JSON defaults: autoplay true, loop false, muted false, no transparency mask; the poster
		// is null when absent.
		mAutoPlay = contentJSON.optBoolean("autoplay", true);
		mLooping = contentJSON.optBoolean("loop", false);
		mMuted = contentJSON.optBoolean("muted", false);
		mPosterUrl = contentJSON.optString("poster", null);
		// The mask is stored as 1 or 0; hasTransparencyMask compares it to 1.
		mHasTransparencyMask = contentJSON.optBoolean("transparency_mask", false) ? 1:0;
		CLog.v("mHasTransparencyMask: " + mHasTransparencyMask);
		mNativeContentPtr = createNativeVideoContent();

		mIsTracking = false;
		
		mVideoPlayer = new VideoPlayer(this);			
		mVideoPlayer.loadMovie(mVideoUri);
	}

	@Override
	protected void finalize() {
		// The base class is finalized first; the zero check and reset keep the native content from
		// being destroyed twice.
		super.finalize();
		if(mNativeContentPtr!=0) {
			destroyNativeVideoContent();
			mNativeContentPtr = 0;
		}
	}

	@Override
	protected void clearContentResources() {
		mVideoPlayer.appStop();
	}

	@Override
	protected void drawWithItemPose(float[] itemTranslation, float[] itemRotation, int drawMode) {
		drawNativeVideoContentWithItemPose(itemTranslation, itemRotation, drawMode);
	}
	
	protected void onVideoLoaded(int videoWidth, int videoHeight) {
		CLog.d("OnVideoLoaded " + this);
		onVideoLoadedNative(mContentID, videoWidth, videoHeight);
	}

	@Override
	protected void contentLoadFinalized(boolean success) {
		CLog.d(this + "ContentLoadFinalized: " + success);
		if(success){
			mStatus = ContentStatus.STATUS_READY;
		CLog.d(this + " mAutoPlay: " + mAutoPlay  + ", mIsTracking" + mIsTracking + ", isAppInBg" + isAppInBg);
			// Playback starts on load only if autoplay is set, the target is being tracked and the
			// app is in the foreground. Otherwise it waits for trackingStarted or onAppResume.
			if(mAutoPlay && mIsTracking && !isAppInBg) {
				mVideoPlayer.playVideo();
			}
			// Applies the stored mute state: volume 0 when muted, mVolume otherwise.
			setMuted(mMuted);
		}
		else {
			mStatus = ContentStatus.STATUS_ERROR;
		}
	}

	@Override
	protected void cancelContentLoad() {
		mVideoPlayer.cancelContentLoad();
	}
	
	@Override
	protected void updateContentAttributes() {
		updateNativeContentVideoAttribs();
	}

	@Override
	public void update() {
		// The player is updated before the native content on each call.
		mVideoPlayer.update();
		updateNativeVideoContent();
	}
	
	private void setTexture(int texID) {
		mVideoPlayer.setTexture(texID);
	}

	private void getTextureMatrix(float[] mtx) {
		mVideoPlayer.getTextureMatrix(mtx);
	}
	
	@Override
	public void onAppResume() {
		super.onAppResume();	
		// Playback resumes only for loaded content that is visible (tracked, or drawn off
		// tracking) and that was playing or autoplays. For example, content the user paused, with
		// autoplay off, stays paused.
		if(mStatus == ContentStatus.STATUS_READY &&
			(mIsTracking || mDrawsOffTracking)) {
			if(mPlayBackStatus == PlayBackStatus.PLAYING || mAutoPlay)
				mVideoPlayer.playVideo();
		}
		mVideoPlayer.appResume();
	}
	
	@Override
	public void onAppPause() {
		super.onAppPause();
		// Pauses the player before telling it the app is pausing.
		mVideoPlayer.pauseVideo(true);
		mVideoPlayer.appPause();
	}
	
	@Override
	public void onAppFinish() {
		super.onAppPause();
		mVideoPlayer.appStop();
	}
	

	@Override
	protected void trackingStarted() {
		mIsTracking = true;
		// Without autoplay, tracking only sets mIsTracking. With it, volume is 0 if muted,
		// otherwise mVolume (1.0 by default).
		if(mAutoPlay) {
			mPlayBackStatus = PlayBackStatus.PLAYING;
			mVideoPlayer.playVideo();
			mVideoPlayer.setVolume(mMuted ? 0 : mVolume);
		}
	}
	
	@Override
	protected void trackingLost() {
		mIsTracking = false;
		// Content drawn off tracking keeps playing after tracking is lost, and content without
		// autoplay is never paused here.
		if(mAutoPlay && !mDrawsOffTracking) {
			mVideoPlayer.pauseVideo(true);
			mPlayBackStatus = PlayBackStatus.NOT_PLAYING;
		}
	}

	protected void playbackFinished() {
		CLog.d("Playback finished for content " + this);
		// A looping video restarts from this callback; otherwise playback simply ends.
		if(mLooping){
			CLog.d("Playing video content in loop");
			mVideoPlayer.playVideo();
		}
	}
	
	void setTouchEvent(int event){
		setNativeTouchEvent(event);
		super.setTouchEvent(event);
	}

	
	public void play() {
		// Recording PLAYING lets onAppResume restart this video after a pause.
		mPlayBackStatus = PlayBackStatus.PLAYING;
		mVideoPlayer.setVolume(mMuted ? 0 : mVolume);
		mVideoPlayer.playVideo();
	}

	public void pause() {
		mPlayBackStatus = PlayBackStatus.NOT_PLAYING;
		mVideoPlayer.pauseVideo(true);
	}
	
	/**
	 * mPlayBackStatus is left unchanged, so a video that was PLAYING counts as playing again on
	 * resume.
	 */
	public void stop() {
		mVideoPlayer.stopVideo();
		stopVideoNative();
	}
	
	public void setMuted(boolean muted) {
		mMuted = muted;
		// Muting only sends volume 0 to the player and keeps mVolume, so unmuting restores the
		// earlier level.
		if(muted)
			mVideoPlayer.setVolume(0);
		else
			mVideoPlayer.setVolume(mVolume);
	}
	
	public void setVolume(float volume) {
		// Stores the level used by later unmute, play and trackingStarted calls, and passes it
		// straight to the player whether or not mMuted is set.
		mVolume = volume;
		mVideoPlayer.setVolume(volume);
	}
	
	public void setAutoPlay(boolean doAutoplay) {
		// Checked on the next load completion, tracking start or loss, and app resume.
		mAutoPlay = doAutoplay;
	}
	
	/**
	 * Overloads pick the unit by argument type: seekTo(0.5f) passes a fraction, seekTo(500) passes
	 * milliseconds.
	 */
	public void seekTo(float percent) {
		mVideoPlayer.setPosition(percent);
	}
	
	public void seekTo(int ms) {
		mVideoPlayer.setPosition(ms);
	}
	
	public void setLooping(boolean looping){
		mLooping = looping;
	}
	
	public boolean isLooping() {
		return mLooping;
	}
	
	public int getPositionMS(){
		return mVideoPlayer.getPositionMS();
	}
	
	@SuppressWarnings("unused")
	private boolean movieHasValidFrame() {
		return mVideoPlayer.hasValidFrame();
	}
	
	public void toogleFullScreen(){		
		// Runs on the UI thread. It passes the URI and current position to the full-screen
		// activity, which returns its last position under the same resume-time key.
		CraftARSDK.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Intent videoFullscreenIntent = new Intent()
                        .setClass(CraftARSDK.mActivity.getApplicationContext(), DalteNixFullScreenVideoActivity.class);
                videoFullscreenIntent.putExtra(DalteNixFullScreenVideoActivity.EXTRA_URI, mVideoUri);
                videoFullscreenIntent.putExtra(DalteNixFullScreenVideoActivity.EXTRA_RESUME_TIME, mVideoPlayer.getPositionMS());
                try {
                    CraftARSDK.mActivity.startActivityForResult(videoFullscreenIntent, DalteNixActivity.REQUEST_CODE_VIDEO_FULLSCREEN);
                } catch (ActivityNotFoundException e) {
                    // Thrown when the full-screen activity is not declared in the manifest; the
                    // log shows the required declaration.
                    CLog.e("To use fullscreen videos you must declare DalteNix's full-screen "
                            + "video activity in your AndroidManifest.xml as follows:\n"
                            + "\t<activity\n"
                            + "\t\tandroid:name=\"com.daltenix.DalteNixFullScreenVideoActivity\"\n"
                            + "\t\tandroid:screenOrientation=\"landscape\"\n"
                            + "\t\tandroid:label=\"@string/app_name\" >\n"
                            + "\t</activity>");
                    e.printStackTrace();
                }
            }
        });
	}
	
	protected boolean hasTransparencyMask() {
		return mHasTransparencyMask == 1;
	}
	
	/**
	 * 1.0f is full volume; this level is restored when unmuting.
	 */
	private float mVolume = 1.0f;
	public String mVideoUri;
	public boolean mAutoPlay;
	public boolean mLooping;
	protected boolean mMuted;
	protected String mPosterUrl;

	private boolean mIsTracking;

	private VideoPlayer mVideoPlayer;
	private int mHasTransparencyMask;

	enum PlayBackStatus { 
		PLAYING,
		NOT_PLAYING
	};
	/**
	 * Starts as NOT_PLAYING, so a resume before any play or autoplay does not start the video
	 * unless autoplay is set.
	 */
	PlayBackStatus mPlayBackStatus = PlayBackStatus.NOT_PLAYING;
	
	
	private native long createNativeVideoContent();
	private native void destroyNativeVideoContent();
	private native void drawNativeVideoContentWithItemPose(float[] itemTranslation, float[] itemRotation, int drawMode);
	private native void updateNativeVideoContent();
	private native void setNativeTouchEvent(int event);
	private native void stopVideoNative();
	private native void onVideoLoadedNative(int contentId, int videoWidth, int videoHeight);
	private native void updateNativeContentVideoAttribs();

}
