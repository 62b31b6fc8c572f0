package com.daltenix;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import org.json.JSONObject;

/**
 * <p>This class implements a DalteNixTrackingContent of video type for use with {@link DalteNixItemAR}.</p>
 *  
 *  <p>By default, video content will play once tracking of the item starts.
 * 	Whether the video plays automatically once loaded is controlled by mAutoPlay.</p>
 *
 *  <p>When video autoplay is disabled, the method play can be used to play video content.</p>
 * 
 */
public class DalteNixTrackingContentVideo extends DalteNixTrackingContent {
	
	/**
	 * The native side holds its own video content object; its address is kept in mNativeContentPtr
	 * and released in finalize.
	 */
	private native long 	createNativeVideoContent();
	private native void 	destroyNativeVideoContent();

	private native void 	drawNativeVideoContentWithItemPose(float[] itemTranslation, float[] itemRotation, int drawMode);
	
	private native void 	updateNativeVideoContent();
	
	private native void		setNativeTouchEvent(int eventcode);

	private native void     stopVideoNative();

	private native void 	onVideoLoadedNative(int contentId, int w, int h);
	
	private native void     updateNativeContentVideoAttribs();
    
    /* Other variables */
	
	public String mVideoUri;                // URI to the video
	public boolean mAutoPlay;               // Play automatically once the content is loaded. Set to true by default.
	public boolean mLooping;                // Loop playing of video, set to false by default.
	protected boolean mMuted;               // Mute the audio of the video, set to false by default.
	protected String  mPosterUrl;			// URL of the poster image to draw, null by default.
	private boolean mIsTracking;			// We are currently tracking the object

	private VideoPlayer mVideoPlayer;
	private int mHasTransparencyMask;
	
	/**                                                                    
	 * Constructor to build a DalteNixTrackingContentVideo element.
	 * @param videoUri The locator (file system Url or remote URL) of the video to play with this element.
	 */
	public DalteNixTrackingContentVideo(String videoUri){
		this(videoUri,false);
	}
	
	/**
	 * Native content is created before the player starts loading, because onVideoLoaded and update
	 * both call into it.
	 */
	public DalteNixTrackingContentVideo(String videoUri, boolean hasTransparencyMask) {
    	super();
    	mType 						= 1; 

    	mVideoUri					= videoUri;
    	mAutoPlay					= true; 
		mLooping					= false;
		mMuted						= false;
		mPosterUrl					= null;
    	mIsTracking                 = false; 
		// Passed to native code as 1 or 0 rather than as a boolean.
		mHasTransparencyMask        = (hasTransparencyMask) ? 1 : 0;
		
    	mNativeContentPtr = createNativeVideoContent();
    	
    	mVideoPlayer = new VideoPlayer(this);
    	mVideoPlayer.loadMovie(videoUri);
	}
	

	/**
	 * A JSONObject containing tracking content info. This constructor is used internally, it is not recommended for the SDK client itself.
	 * @param jsonTrackingContentObject A JSON descriptor of the tracking content meta data. 
	 * @throws CraftARSDKException Thrown when the JSON object has no video_url field
	 */                                                                    
	public DalteNixTrackingContentVideo(JSONObject jsonTrackingContentObject) throws CraftARSDKException
	{
		super(jsonTrackingContentObject);
		
		// optString returns an empty string when the field is absent, so the isEmpty check also
		// catches a missing video_url.
		mVideoUri = jsonTrackingContentObject.optString("video_url"); 
        if (mVideoUri.isEmpty())
        {
            throw new CraftARSDKException(0, "Video content has no video_url field");
        }

		mAutoPlay                      = jsonTrackingContentObject.optBoolean("autoplay", true);                                    
		mLooping                       = jsonTrackingContentObject.optBoolean("loop", false);
		mMuted                         = jsonTrackingContentObject.optBoolean("muted", false);
		// With a null fallback, a missing poster field leaves mPosterUrl null rather than empty.
		mPosterUrl					   = jsonTrackingContentObject.optString("poster", null);
        mHasTransparencyMask           = (jsonTrackingContentObject.optBoolean("transparency_mask", false)) ? 1 : 0;		
		CLog.v("mHasTransparencyMask: "+mHasTransparencyMask);

        
        mNativeContentPtr = createNativeVideoContent();
                        
        mIsTracking = false;
        		
    	mVideoPlayer = new VideoPlayer(this);
    	mVideoPlayer.loadMovie(mVideoUri);

	}
	
	@Override
	protected void finalize() {
		super.finalize();
    	// Zeroing the pointer after destroying it keeps a second call from releasing the native
    	// content twice.
    	if (mNativeContentPtr!=0){
    		destroyNativeVideoContent();
    		mNativeContentPtr = 0;
    	}
	}

	@Override
	protected void clearContentResources() {
		mVideoPlayer.appStop();
		
	}

	@Override
	protected void drawWithItemPose(float[] itemTranslation,
			float[] itemRotation, int drawMode) {
		drawNativeVideoContentWithItemPose(itemTranslation, itemRotation, drawMode);	
	}

	protected void onVideoLoaded(int w, int h){
    	this.onVideoLoadedNative(mContentID, w, h);
    }
	
	@Override
	protected void contentLoadFinalized(boolean isSuccessful) {
        // Status 3 marks a successful load, and onAppResume only restarts playback in that state.
        // Status 4 marks a failed load.
        if (isSuccessful)
        {
            mStatus = ContentStatus.STATUS_READY; 
            
            // Autoplay if already tracking and the app is in the foreground
            if ( mAutoPlay && mIsTracking && !isAppInBg ) {
            	play();
            }
            // Applies the stored mute flag to the player once the video is loaded.
            this.setMuted(mMuted);
        }else{
        	mStatus = ContentStatus.STATUS_ERROR;
        }
		
	}

	@Override
	protected void cancelContentLoad() {
		mVideoPlayer.cancelContentLoad();
	}

	@Override
	protected void updateContentAttributes() {
		this.updateNativeContentVideoAttribs();
		
	}


	@Override
	public void update(){
		/* Update video frame texture */
		mVideoPlayer.update();

		/* Update OF video Content item with new video texture */
		updateNativeVideoContent();
	}

	private void setTexture(int videoTextureID) {
		mVideoPlayer.setTexture(videoTextureID);
	}

	private void getTextureMatrix(float[] texMatrix) {
		mVideoPlayer.getTextureMatrix(texMatrix);
	}
	
	@Override
	public void onAppResume(){
		super.onAppResume();
		/* Trigger video playback if we were playing */
		if(mStatus == ContentStatus.STATUS_READY && mAutoPlay && (mIsTracking || mDrawsOffTracking) ){
			play();
		}
		
		mVideoPlayer.appResume();
		
		
	}
	
	
	@Override
	public void onAppPause(){
		super.onAppPause();
		/* Pause video */
		pause();

		mVideoPlayer.appPause();

		
	}
	
	
	@Override
	protected void trackingStarted(){
		mIsTracking = true;
		
		/* Trigger video playback if it was not playing, with autoplay only */
		if (mAutoPlay) {
			play(); // resume the movie if we previously set the movie to paused
		}
	}
	
	@Override
	protected void trackingLost(){
		mIsTracking = false;
		
		/* Pause video only if has no customized rendering off tracking status ongoing*/
		if (!mDrawsOffTracking){
			pause();
		}
	}
	
	protected void playbackFinished(){
		CLog.d("Playback finished for content "+this);
		// Only restarts when looping is set. Otherwise the video stays finished until play is
		// called.
		if (mLooping){
			CLog.d("Playing video content in loop");
			play();  // Play again from scratch
		}
		
	}

	@Override
	void setTouchEvent(int event) {
		setNativeTouchEvent(event);
		super.setTouchEvent(event);
		
	}
	
	/**
	 * Start video playback, and unpause the video if it is paused
	 */
	public void play(){
		mVideoPlayer.playVideo();
	}
	
	/**
	 * Pause the video if it is playing
	 */
	public void pause(){
		mVideoPlayer.pauseVideo(true);
	}
	
	/**
	 * Stop the video if it is playing
	 */
	public void stop(){
		mVideoPlayer.stopVideo();
		// Stops both the Java player and the native content, so neither keeps showing the video.
		stopVideoNative();
	}
	
	/**
	 * Set video to mute
	 */
	public void setMuted(boolean muted){
		mMuted = muted;
		// Muting sets the volume to 0, and unmuting always restores the full volume of 1, not any
		// earlier level.
		if ( muted ) {
    		mVideoPlayer.setVolume(0.0f);
        } else {
        	mVideoPlayer.setVolume(1.0f);
        }
	}
	/**
	 * Move video playhead to specified proportion of video length
	 * @param percent The proportion to move the playhead to, i.e. 0 would be the start of the movie, 1 would be the end of the movie
	 */
	public void seekTo(float percent){
		mVideoPlayer.setPosition(percent);
	}
	/**
	 * Move video playhead to specified time in milliseconds
	 * @param ms The time in milliseconds to move the playhead to
	 */
	public void seekTo(int ms){
		mVideoPlayer.setPosition(ms);
	}
	
	public void setLooping(boolean looping){
		mLooping = looping;
	}

	public boolean isLooping(){
		return mLooping;
	}
	
	/**
	 * Get time elapsed since start of video playback in milliseconds
	 */
	public int getPositionMS(){
		return mVideoPlayer.getPositionMS();
	}
	
	private boolean movieHasValidFrame(){
		return mVideoPlayer.hasValidFrame();
	}
    
	/**
     * Toggles the video in full-screen mode
     */
    public void toogleFullScreen() {
    	// Video playing is triggered from the UI thread
    	CraftARSDK.mActivity.runOnUiThread(
				new Runnable() {
					// Starting an activity has to happen on the UI thread. The current position
					// goes with the intent so full-screen playback can resume from the same point.
					public void run() {
						// Start DalteNixFullScreenVideoActivity in order to watch the video
						Intent videoFullscreenIntent = new Intent()
								.setClass(CraftARSDK.mActivity.getApplicationContext(),
										DalteNixFullScreenVideoActivity.class);
						videoFullscreenIntent.putExtra("videoUri", mVideoUri);
						videoFullscreenIntent.putExtra("resumeTimeMs", mVideoPlayer.getPositionMS());
						try {
							// Throws ActivityNotFoundException when the activity is not declared
							// in the manifest. This is logged and not rethrown.
							CraftARSDK.mActivity.startActivityForResult(videoFullscreenIntent, DalteNixActivity.REQUEST_CODE_VIDEO_FULLSCREEN);
						} catch (ActivityNotFoundException e) {
							CLog.e("To use fullscreen videos you must declare DalteNix's full-screen video activity in your AndroidManifest.xml as follows:" +
									"\n\t<activity" +
									"\n\t\tandroid:name=\"com.daltenix.DalteNixFullScreenVideoActivity\"" +
									"\n\t\tandroid:screenOrientation=\"landscape\"" +
									"\n\t\tandroid:label=\"@string/app_name\" >" +
									"\n\t</activity>");
							e.printStackTrace();
						}
					}
				});
    }
}
