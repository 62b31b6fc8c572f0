/*
 * Lazily created singleton that takes RGBA camera frames from the capture hub and app lifecycle
 * events, hands frames and preview geometry to native code, and draws the AR contents attached to
 * tracked items. Items come from ImplDalteNixTracking.allItems(). updateTrackedContents loads,
 * numbers or updates each content, drawTrackingResults draws the ready ones with their item pose,
 * and testReferences turns a touched content ID into per-content touch events. The constructor
 * subscribes to frames and events, and onAppFinish unsubscribes and clears the singleton so the
 * next Instance() call builds and registers a fresh renderer.
 */
package com.daltenix;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.Pair;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

import cc.midevia.OFAndroid;
import util.CSparseArray;

/**
 * The Renderer Class of the DalteNix SDK
 * This renders the AR contents attached to the tracked items.
 *
 * @hide
 */
class DalteNixRenderer implements VideoCaptureConsumerHub.RGBAVideoCaptureConsumer, AppEventListener {
	
	private static final String TAG = "ContentRenderer";
	// Touch events
	private final static int TOUCH_NONE = 0;
	/**
	 * Codes accepted as touchEvent by testReferences; 1 to 3 map to content touch events, while
	 * any other code only updates the remembered content ID.
	 */
	private final static int TOUCH_UP = 1;
	private final static int TOUCH_DOWN = 2;
	private final static int TOUCH_MOVE = 3;
	
    /**
     * Stays -1 until onPreviewStarted reads the camera orientation, and stays -1 if that read
     * throws; native code then receives -1.
     */
    private int mDefaultVideoFrameRotation = -1;

	/** Reference to this object */
	private static DalteNixRenderer self = null;
	
	/**
	 * Content ID passed to the previous testReferences call, used to send TOUCH_OUT to the content
	 * the touch has left.
	 */
	private int lastContentID = 0;
	
	/* FPS INFORMATION */
    long framesLastSec = 0;
	long lastComputedTimestamp = 0;	
	
	/** Singleton getter */
	static DalteNixRenderer Instance(){
		// Creating the instance is what subscribes it to frames and app events, so the first
		// Instance() call starts frame delivery.
		if(self == null){
			self = new DalteNixRenderer(); 
		}
		return self;
	}
	
	/** @hide */
	private DalteNixRenderer(){
		// true subscribes this object to RGBA frames; onAppFinish passes false to end the
		// subscription.
		VideoCaptureConsumerHub.Instance().requestRGBAFrames(this, true);
		AppEventForwarder.addAppEventListener(this);
	}

	/** {@inheritDoc} */
	public void onPreviewRGBAFrame(byte[] RGBAframe) {
		newFrame(RGBAframe);
	}
	
	/** On preview start */
	public void onPreviewStarted(int bufferSize, int width, int height){	
		// Read the default rotation of the camera frames
        try {
            // Camera index 0 is queried whatever camera is previewing; CameraInfo.orientation is
            // the clockwise rotation in degrees (0, 90, 180 or 270) that shows the image upright.
            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(0, camInfo);
            mDefaultVideoFrameRotation = camInfo.orientation;
        } catch (Exception e) {
            CLog.e("Error retrieving camera default video frame rotation");
        }
        
		// Runs even when the camera read failed, in which case the rotation passed is -1.
		onPreviewStartedNative(width, height, mDefaultVideoFrameRotation);
	}
	
	public void onProcessingDone() {
		CraftARSDK.requestRender();
	}
	
	private void drawTrackingResults(int drawMode){
		if(ImplDalteNixTracking.Instance() == null) return;
		ArrayList<Pair<DalteNixContent, DalteNixItemAR>> transparentVideos = new ArrayList<Pair<DalteNixContent, DalteNixItemAR>>();
		CSparseArray<DalteNixItemAR> allItems = ImplDalteNixTracking.allItems();
		// Render items
		for(int j = 0; j < allItems.size(); j++){
			DalteNixItemAR item = allItems.valueAt(j);
			PatternInfo patternInfo = item.getPatternInfo();
			// Only TRACKED or DETECTED patterns count as visible here; other statuses render only
			// when the item draws off tracking.
			boolean shouldRender = patternInfo.getPatternStatus() == PatternInfo.PATTERN_STATUS.TRACKED || patternInfo.getPatternStatus() == PatternInfo.PATTERN_STATUS.DETECTED;
			// draw contents only if the pattern is being tracked or if drawsOffTracking is set
			if(shouldRender || item.drawsOffTracking()){
				// If an item's content list changes mid-iteration, that item's remaining contents
				// are skipped this frame; other items and already queued videos are still drawn.
				try{
					if(item.getContents() != null){
						for(DalteNixTrackingContent c : item.getContents()){
							DalteNixContent content = (DalteNixContent) c;
							// Videos with transparency are drawn after all other contents
							if(content instanceof DalteNixContentVideo && ((DalteNixContentVideo)content).hasTransparencyMask()){
								transparentVideos.add(new Pair<DalteNixContent, DalteNixItemAR>(content, item));
							}else{
								drawContent(content, item, drawMode);
							}
						}
					}
				}catch (ConcurrentModificationException e){
					e.printStackTrace();
				}
			}
		}
		for(Pair<DalteNixContent, DalteNixItemAR> p : transparentVideos){
			drawContent(p.first, p.second, drawMode);
		}
	}
	
	private void drawContent(DalteNixContent content, DalteNixItemAR item, int drawMode){
		// Contents that are not yet loaded are skipped; the pose is read fresh from the item on
		// every draw.
		if(content.getStatus() == DalteNixContent.ContentStatus.STATUS_READY){

			float [] translation = item.getItemTranslation();
			float [] rotation = item.getItemRotation();
			content.drawWithItemPose(translation, rotation, drawMode);
		}
	}
	
	/** Check if we are touching any of the current contents */
	private void testReferences(int touchEvent, int contentID){
		// Example: DOWN on 5 with last 0 sends TOUCH_DOWN to 5; MOVE on 5 returns early; MOVE on 7
		// sends TOUCH_IN to 7 and TOUCH_OUT to 5; UP on 7 sends TOUCH_UP to 7.
		CLog.d("TestReferences touchEvent:"+touchEvent+" contentID:"+contentID);
		// If contentID hasn't changed and we're just moving (aka dragging), don't worry about setting stuff to unactive
		if(contentID == lastContentID && touchEvent == TOUCH_MOVE)
			return;
		
		// Returning here also leaves lastContentID unchanged.
		if(ImplDalteNixTracking.Instance() == null) return;
		
		CSparseArray<DalteNixItemAR> allItems = ImplDalteNixTracking.allItems();
		try{
			for(int j = 0; j < allItems.size(); j++){
				DalteNixItemAR item = allItems.valueAt(j);
				// Uses item.isTracked() rather than the pattern status check used when drawing.
				if(item.isTracked() || item.drawsOffTracking()){
					for(DalteNixTrackingContent c : item.getContents()){
						DalteNixContent content = (DalteNixContent) c;
						if(content.getStatus() == DalteNixContent.ContentStatus.STATUS_READY){
							if(contentID == content.mContentID){
								//
								// Touch on this content
								//
								if(touchEvent == TOUCH_DOWN){
									content.setTouchEvent(DalteNixContent.ContentTouchEvent.TOUCH_DOWN);
								}else if(touchEvent == TOUCH_UP){
									content.setTouchEvent(DalteNixContent.ContentTouchEvent.TOUCH_UP);
								}else if(touchEvent == TOUCH_MOVE){
									content.setTouchEvent(DalteNixContent.ContentTouchEvent.TOUCH_IN);
								}
							}else if(lastContentID == content.mContentID){
								//
								// No longer active
								// 
								if(touchEvent == TOUCH_MOVE || touchEvent == TOUCH_UP){
									content.setTouchEvent(DalteNixContent.ContentTouchEvent.TOUCH_OUT);
								}
							}
						}
					}
				}
			}
		}catch(RuntimeException e){
			// A runtime error ends the whole scan, yet lastContentID is still updated below.
			e.printStackTrace();
		}
		// Remembered so the next MOVE on the same content returns early and a change of content
		// can send TOUCH_OUT.
		lastContentID = contentID;
	}
	
	
	// Update content with new information
	private void updateTrackedContents(){
		if(ImplDalteNixTracking.Instance() == null) return;
		// Tracking state is refreshed before contents are examined, so loading and updating see
		// the latest items.
		ImplDalteNixTracking.Instance().updateTrackedItems();
		// ------------------------------------------------
		// Load some content if we haven't do it already
		// ------------------------------------------------
		CSparseArray<DalteNixItemAR> allItems = ImplDalteNixTracking.allItems();
		if(allItems == null) return;
		for(int j = 0; j < allItems.size(); j++){
			DalteNixItemAR item = allItems.valueAt(j);
			if(item.getContents() == null) continue;
			PatternInfo patternInfo = item.getPatternInfo();
			for(DalteNixTrackingContent c : item.getContents()){
				DalteNixContent content = (DalteNixContent) c;
				// Each content is sized from its own item's pattern width and height.
				float width = patternInfo.getPatternWidth();
				float height =  patternInfo.getPatternHeight();
				// A loaded video without content ID gets one and is loaded natively
				if(content instanceof DalteNixContentVideo && content.mContentID == 0 && content.getStatus() == DalteNixContent.ContentStatus.STATUS_READY){
					content.mContentID = generateContentID();
					content.loadContentNative(width, height, content.mContentID);
				}else if(content.getStatus() == DalteNixContent.ContentStatus.STATUS_NOT_READY){
					content.load(width, height, generateContentID()); 
				}else if(content.getStatus() == DalteNixContent.ContentStatus.STATUS_READY){
					content.update();
				}
			}
		} // Item examination loop
	}
	
	/**
	 * Each content is released on the Java side first, and only then is native code told to tear
	 * down.
	 */
	void onActivityDestroyedForOrientationChange(){
		if(ImplDalteNixTracking.Instance() == null) return;
        // We need to destroy all contents
		CSparseArray<DalteNixItemAR> allItems = ImplDalteNixTracking.allItems();
		for(int i = 0; i < allItems.size(); i++){
			DalteNixItemAR item = allItems.valueAt(i);
			for(DalteNixTrackingContent content : item.getContents()){
				content.onDestroyedForOrientationChange();
			}
		}

		onActivityDestroyedForOrientationChangeNative();
	}

	
	/////////////////////
	/// Native functions
	/////////////////////
	private native int newFrame(byte[] RGBAarray);
	private native int generateContentID();
	private native int notifyNewFrame();
	private native void onPreviewStartedNative(int width, int height, int rotation);
	private native void takeScreenshot();
	private native void onActivityDestroyedForOrientationChangeNative();
	private native void setFrameRotationNative(int rotationDegrees);
	@SuppressWarnings("unused")
	private static int getRequestedOrientation(){
		// Maps configuration orientation and display rotation to a code: landscape with
		// ROTATION_90 gives 1, landscape with ROTATION_180 gives 2, portrait with ROTATION_180
		// gives 3. Any other configuration orientation leaves -1.
		final int configOrientation = CraftARSDK.mActivity.getResources().getConfiguration().orientation;
		WindowManager wm = (WindowManager) CraftARSDK.mActivity.getSystemService(Context.WINDOW_SERVICE);
		int wmRotation = wm.getDefaultDisplay().getOrientation();
		int requestedOrientation = -1;
		
		switch(configOrientation){
		case Configuration.ORIENTATION_LANDSCAPE:
			if(wmRotation == Surface.ROTATION_0 || wmRotation == Surface.ROTATION_90){
				requestedOrientation = 1;
			}else{
				requestedOrientation = 2;
			}
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			if(wmRotation == Surface.ROTATION_0 || wmRotation == Surface.ROTATION_270){
				requestedOrientation = 0;
			}else{
				requestedOrientation = 3;
			}
			break;
		}
		
		return requestedOrientation;
	}
	
	//////////////////////
	/// AppEventListener Methods
	//////////////////////

	/** @hide */
	public void onCameraOpenFailed() {
		// Do nothing
	}
	
	/** @hide */
	public void onAppResume() {
		// Do nothing
	}
	
	/** @hide */
	public void onAppPause() {
		// Do nothing
	}
	
	/** @hide */
	public void onAppFinish() {
		// Stop receiving frames and app events
		VideoCaptureConsumerHub.Instance().requestRGBAFrames(this, false);
		AppEventForwarder.removeAppEventListener(this);
		// Clearing the singleton lets a later Instance() call create a renderer that registers
		// again.
		self = null;
	}
	
	/**
	 * Static, so the value outlives a renderer cleared by onAppFinish.
	 */
	private static boolean isNaturalOrientationPortrait = false;
	public void onReadyToSetPreviewDisplay(int cameraWidth, int cameraHeight) {
	    WindowManager wm = (WindowManager) OFAndroid.getContext().getSystemService(Context.WINDOW_SERVICE);

	    Configuration config = OFAndroid.getContext().getResources().getConfiguration();

	    //Checks the orientation of the screen
	    int rotation = wm.getDefaultDisplay().getRotation();
	    // Rotation 0/180 in landscape or 90/270 in portrait means the device's natural orientation
	    // is landscape. Example: a tablet at ROTATION_0 in landscape gives false, a phone at
	    // ROTATION_90 in landscape gives true. Undefined or square orientations also end as true.
	    if ((rotation ==  Surface.ROTATION_0 || rotation ==  Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE){
	        isNaturalOrientationPortrait = false;
	    } else if((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT) {
	        isNaturalOrientationPortrait = false;
	    }else{
	        isNaturalOrientationPortrait = true;
	    }
		
	}
	
	
	@SuppressWarnings("unused")
	private static boolean isNaturalOrientationPortrait(){
	    return isNaturalOrientationPortrait;
	}
	
	public void orientationChanged(){
		// Orientation handling after a change is done in native code.
		nativeOrientationChanged();
	}
	
	private native void nativeOrientationChanged();
	
}
