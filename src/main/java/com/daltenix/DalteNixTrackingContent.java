package com.daltenix;

import android.annotation.SuppressLint;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * Trackable base class. Describes tracking content and its transformation
 * relative to the origin of the item it belongs to.
 */
public abstract class DalteNixTrackingContent {

	protected static final String TAG = "DalteNixTrackingContent";

	/**
	 * Reads the reference size from the enclosing content, so load() must set those fields before
	 * starting the task, as it does. Load exceptions are only logged, and the result is always
	 * null.
	 */
	protected class LoadContentInBackground extends AsyncTask<DalteNixTrackingContent, Void, Boolean> {

		private DalteNixTrackingContent mDalteNixContent;
		@Override
		protected Boolean doInBackground(DalteNixTrackingContent... params) {
			mDalteNixContent = params[0];
			try
			{
				mDalteNixContent.loadContentNative(mReferenceWidth, mReferenceHeight, mDalteNixContent.mContentID);
			} catch (Exception e){
				CLog.e("Could not load content: " + e);
			}
			return null;
		}

		protected void onPostExecute(Boolean result) {
		}
	}


	/** The potential types of this content: image, video or 3D model **/
	public class ContentType{
		/**
		 * These values are what contentTypeFromJSON returns for each ContentTypeName string.
		 */
		public static final int CONTENT_TYPE_IMAGE         = 0;
		public static final int CONTENT_TYPE_VIDEO         = 1;
		public static final int CONTENT_TYPE_3DMODEL       = 2;
		public static final int CONTENT_TYPE_IMAGE_BUTTON  = 3;
	}

	/**
	 * The specific names of potential content types. Used to check strings when initializing
	 * a Tracking Content from a JSON object.
	 */
	public class ContentTypeName
	{
		public static final String CONTENT_IMAGE        = "image";
		public static final String CONTENT_VIDEO        = "video";
		public static final String CONTENT_IMAGE_BUTTON = "image_button";
		public static final String CONTENT_3D_MODEL     = "3dmodel";
	}

	/**
	 * The different ways in which this content can wrap around the pattern area.
	 */
	public class ContentWrapMode {
		public static final String WRAP_KEY_SCALE_FILL  	= "scale_fill";
		public static final String WRAP_KEY_ASPECT_FIT 	= "aspect_fit";
		public static final String WRAP_KEY_ASPECT_FILL 	= "aspect_fill";

		/**
		 * WRAP_MODE_NONE means no mode was chosen. setContentVersion then replaces it with
		 * REF_WIDTH for version 1 or REF_WIDTH_FIXED for version 2.
		 */
		public static final int WRAP_MODE_NONE = 0;
		public static final int WRAP_MODE_SCALE_FILL = 1;
		public static final int WRAP_MODE_ASPECT_FIT = 2;
		public static final int WRAP_MODE_ASPECT_FILL = 3;
		public static final int WRAP_MODE_REF_WIDTH	= 4;
		public static final int WRAP_MODE_REF_WIDTH_FIXED = 5;
	}


	/** The content status **/
	public class ContentStatus{
		public static final int STATUS_INIT = 0; 
		
		/**
		 * Content not loaded yet.
		 */
		public static final int STATUS_NOT_READY = 1;
		
		/**
		 * Content is being loaded.
		 */
		public static final int STATUS_LOADING = 2;
		
		/**
		 * The content is ready to be rendered.
		 */
		public static final int STATUS_READY = 3;
		
		/**
		 * An Error has occurred.
		 */
		public static final int STATUS_ERROR = 4; 
	}

	public class ContentTouchEvent {
		public static final int TOUCH_UP	= 0;
		public static final int TOUCH_DOWN	= 1;
		public static final int TOUCH_IN  	= 2;
		public static final int TOUCH_OUT  	= 3;
	}

	protected long mNativeContentPtr = 0;

	/** Content id */
	public String mId;
	
	/** Content type */
	public int mType;
	
	/** Hyperlink URL of the content **/
	public String mHyperlinkUrl;
	
	/** Transformation from pattern center to the object center **/
	protected float[] mTranslation;

	/** Rotation matrix that describes the content rotation **/
	protected float[] mRotationMatrix;
	
	/** Scale for each axis, being 1 no scaling **/
	protected float[] mScale;
	
	/** The mode in which the content is wrapped to the pattern **/
	protected int mWrapMode;
	
	/** The content opacity: a float between 0(invisible) and 1 (totally opaque) **/
	protected float mAlpha;
	
	/** The unique content id **/
	protected String mUUID;

	/** The content status, one of ContentStatus **/
	protected int mStatus;
	
	protected boolean isAppInBg;

	/** The content id, an index used internally to identify the content **/
	protected int mContentID;

	/** A task used to load the content on a new thread to avoid blocking either the main thread or the render thread **/
	private LoadContentInBackground mContentLoad;

	private float mReferenceWidth;
	private float mReferenceHeight;


	/**
	 * DalteNixTrackingContent constructor (For Static Initializing)
	 */
	public DalteNixTrackingContent() {
		// Defaults: identity rotation, unit scale, zero translation, fully opaque, not yet loaded.
		mWrapMode = ContentWrapMode.WRAP_MODE_NONE;
		mStatus = ContentStatus.STATUS_NOT_READY;
		mRotationMatrix = new float[16];
		Matrix.setIdentityM(mRotationMatrix, 0);
		mScale = new float[] {1, 1, 1};
		mTranslation = new float[] {0, 0, 0};
		mAlpha = 1f;
		isAppInBg = false;
	}		
	
	/**
	 * DalteNixTrackingContent constructor (For JSON Initializing)
	 */
	public DalteNixTrackingContent(JSONObject json) throws CraftARSDKException{
		// CraftARSDKException propagates to the caller. Any other exception is only logged, so
		// fields parsed before it keep their values and later ones stay at Java defaults.
		try{
			// Read property values from json object //
			mId 				= json.optString("id");
			mType 				= contentTypeFromJSON(json);
			mHyperlinkUrl 		= json.optString("hyperlink_url");
			mUUID				= json.optString("uuid");
			
			// Transformation //
			mTranslation		= UtilsTrackingContent.translationFromJSON(json);
			float[] eulerRotation = UtilsTrackingContent.rotationEulerFromJSON(json);
			// An explicit matrix wins. The Euler angles are used only when the JSON gives no
			// matrix.
			mRotationMatrix     = UtilsTrackingContent.rotationMatrixFromJSON(json);
			if (mRotationMatrix == null) {
				mRotationMatrix = UtilsTrackingContent.rotationMatrixFromRotationEuler(eulerRotation);
			}
			
			mScale = UtilsTrackingContent.scaleFromJSON(json);
			
			mWrapMode = UtilsTrackingContent.wrapModeFromJSON(json);
			// Alpha defaults to 1, fully opaque, when absent.
			mAlpha = (float) json.optDouble("alpha", 1f);
		}catch(CraftARSDKException e){
			throw e;
		}catch(Exception e){
			CLog.e(TAG, "Error parsing content from JSON object");
			e.printStackTrace();
		}
		
		
		// Status ends as NOT_READY even when parsing stopped early.
		mStatus 	 	= ContentStatus.STATUS_NOT_READY;
		isAppInBg = false;
	}
	
	/**
	 * Matching is exact and case-sensitive. A missing "type" becomes "", which throws, and
	 * DalteNixItemAR then logs and skips that content.
	 */
	public static int contentTypeFromJSON(JSONObject json) throws CraftARSDKException{
		
		// Read property values from json object //
		String type = json.optString("type", "");

		if(type.equals(DalteNixTrackingContent.ContentTypeName.CONTENT_IMAGE)){
			return DalteNixTrackingContent.ContentType.CONTENT_TYPE_IMAGE;
		}
		else if(type.equals(DalteNixTrackingContent.ContentTypeName.CONTENT_VIDEO)){
			return DalteNixTrackingContent.ContentType.CONTENT_TYPE_VIDEO;
		}
		else if(type.equals(DalteNixTrackingContent.ContentTypeName.CONTENT_IMAGE_BUTTON)){
			return DalteNixTrackingContent.ContentType.CONTENT_TYPE_IMAGE_BUTTON;
		}
		else if(type.equals(DalteNixTrackingContent.ContentTypeName.CONTENT_3D_MODEL)){
			return DalteNixTrackingContent.ContentType.CONTENT_TYPE_3DMODEL;
		}
		else throw new CraftARSDKException(0, "Unrecognised type for content.");
	}

	/**
	 * 
	 * Query the type of the content
	 * 
	 * @return the type as in ContentType
	 */
	public int getContentType() {
		return mType;
	}

	/**
	 * Set translation offset: The vector describing the object's origin,
	 * relative to the pattern center.
	 * 
	 * @param translation A float array with the 3 coordinates of this vector.
	 */
	public void setTranslation(float[] translation){
		// All setters store the given array by reference and push the change through
		// updateContentAttributes. Writing into the array later, without a setter, is not pushed.
		mTranslation = translation;
		updateContentAttributes();
	}
	
	/**
	 * Get translation offset: The vector describing the object's origin,
	 * relative to the pattern center.
	 * 
	 * @return A float array with the 3 coordinates of this vector.
	 */
	public float[] getTranslation(){
		return mTranslation;
	}

	/**
	 * Set rotation: The matrix representing rotation from objects axis to item axis
	 * 
	 * @param rotation The 16 float array with the content rotation.
	 */
	public void setRotationMatrix(float[] rotation) {
		mRotationMatrix = rotation;
		updateContentAttributes();
	}

	/**
	 * Get rotation: The matrix representing rotation from objects axis to item axis
	 * 
	 * @return The 16 float array with the content rotation.
	 */
	public float[] getRotationMatrix() {
		return mRotationMatrix;
	}

	/**
	 * Set scaling of the content.
	 * Different scaling is possible in each coordinate, a scale of one means
	 * there is no scaling in that coordinate.
	 * 
	 * @param scale A float array with the 3 scaling factors.
	 */
	public void setScale(float[] scale){
		mScale = scale;
		updateContentAttributes();
	}
	
	/**
	 * Get scaling of the content.
	 * Different scaling is possible in each coordinate, a scale of one means
	 * there is no scaling in that coordinate.
	 * 
	 * @return A float array with the 3 scaling factors.
	 */
	public float[] getScale(){
		return mScale;
	}

	/**
	 * Set how the content wraps around the tracked pattern
	 * @param wrapMode one of the ContentWrapMode modes
	 */
	public void setWrapMode(int wrapMode){
		mWrapMode = wrapMode;
		updateContentAttributes();
	}

	/**
	 * Get how the content wraps around the tracked pattern
	 * @return one of the ContentWrapMode modes
	 */
	public int getWrapMode(){
		return mWrapMode;
	}

	/**
	 * Set content opacity
	 * @param alpha An alpha value between 1 (opaque) and 0 (transparent)
	 */
	public void setAlpha(float alpha){
		mAlpha = alpha;
		updateContentAttributes();
	}
	
	/**
	 * Get content opacity
	 * @return An alpha value between 1 (opaque) and 0 (transparent)
	 */
	public float getAlpha(){
		return mAlpha;
	}
	
	public String getUUID(){
		return mUUID;
	}
	
	protected abstract void updateContentAttributes();
	
	/**
	 * Set for each content by DalteNixItemAR.setDrawOffTracking.
	 */
	boolean mDrawsOffTracking;
	void setDrawsOffTracking(boolean drawsOffTracking){
		mDrawsOffTracking = drawsOffTracking;
	}

	
	/**
	 * The status and the fields read by the loader task are set before the task starts.
	 */
	@SuppressLint("NewApi") void load(float referenceWidth, float referenceHeight, int contentID) {

		mStatus = ContentStatus.STATUS_LOADING;
		mContentID = contentID;
		mReferenceWidth = referenceWidth;
		mReferenceHeight = referenceHeight;

		// Switch the way of calling execute depending on the API level
		final DalteNixTrackingContent self = this;
		// On these API levels the task is created and started on the UI thread. executeOnExecutor
		// exists only from API 11, so plain execute is used up to 10.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			CraftARSDK.mActivity.runOnUiThread(new Runnable() {

				public void run() {
					mContentLoad = new LoadContentInBackground();
					mContentLoad.execute(self);
				}
			});

		} else {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				CraftARSDK.mActivity.runOnUiThread(new Runnable() {

					public void run() {
						mContentLoad = new LoadContentInBackground();
						mContentLoad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, self);
					}
				});

			} else {
				// From API 16 the task is created on the calling thread. The thread-pool executor
				// lets several contents load in parallel rather than one after another.
				mContentLoad = new LoadContentInBackground();
				mContentLoad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
			}
		}
	}
	
	
	// Native Methods
	native void loadContentNative(float widthCm, float heightCm, int contentID);
	protected abstract void contentLoadFinalized(boolean successful);

	// Method to clear-up all previously allocated resources
	protected void clearContentResources(){

	}

	protected int getStatus(){
		return mStatus;
	}

	private native void cancelContentLoadNative();

	/**
	 * A content still loading cancels the native load and then blocks this thread until the task
	 * finishes.
	 */
	@Override
	protected void finalize() {
		// If it still loading
		if (mStatus == ContentStatus.STATUS_LOADING) {
			// Stop loading
			cancelContentLoad();
			// Cancel loading
			mContentLoad.cancel(true);
			// Block waiting for thread to cancel
			try {
				// Wait until it is cancelled
				mContentLoad.get();
			} catch (InterruptedException e) {
				CLog.e("Interrupted while waiting for load cancellation: " + e.getStackTrace());
			} catch (ExecutionException e) {
				CLog.d("Exception captured during content load cancellation" + e.getStackTrace());
			}
		}
	}

	protected void cancelContentLoad() {
	}

	/************* Renderer interface
     *-----------------------------------*/
	/**
	 * Draws the content with the pose of its item.
     * @param itemTranslation 3-dim translation for this items pattern center
     * @param itemRotation rotation matrix for this items pattern
     */
     protected abstract void drawWithItemPose(float[] itemTranslation, float [] itemRotation, int drawMode);
     
     /****************************************************************************/
     /***************************  Update the state and setup attribute rendering 	 ***************************/
     /**************************************************************************/

     /**
 	 * Prepare the rendering of the content.
 	 * **/
 	public void update() {};
 	
	/**
	 * This is called whenever the tracking of this content is started.
	 */
	protected abstract void trackingStarted();

	/**
	 * This is called whenever the tracking of this content is lost
	 */
	protected abstract void trackingLost();
	
	// Default touch event listener, does nothing
	protected DalteNixTouchEventInterface.OnTouchEventListener mTouchEventListener =
			new DalteNixTouchEventInterface.OnTouchEventListener() {
				public void onTouchUp(DalteNixTrackingContent content) {}
				public void onTouchOut(DalteNixTrackingContent content) {}
				public void onTouchIn(DalteNixTrackingContent content) {}
				public void onTouchDown(DalteNixTrackingContent content) {}
			};
	
	// Default click listener, does nothing
	protected DalteNixTouchEventInterface.OnContentClickListener mClickListener =
			new DalteNixTouchEventInterface.OnContentClickListener() {
				public void onClick(DalteNixTrackingContent content) {}
			};

	/**
	 * Set a listener for when the content is clicked
	 * @param contentClickListener the listener to be used
	 */
	public void setContentClickListener(DalteNixTouchEventInterface.OnContentClickListener contentClickListener ) {
		mClickListener = contentClickListener;
	}

	/**
	 * Set a listener for the touch events on the content
	 * @param contentTouchEventListener the listener to be used
	 */
	public void setContentTouchEventListener(DalteNixTouchEventInterface.OnTouchEventListener contentTouchEventListener ) {
		mTouchEventListener = contentTouchEventListener;
	}

	void setTouchEvent(int eventName) {
	   	switch(eventName){
	   	// A touch-up also counts as a click, so the click listener fires right after onTouchUp.
	   	case ContentTouchEvent.TOUCH_UP:   mTouchEventListener.onTouchUp(this);   mClickListener.onClick(this); break;
	   	case ContentTouchEvent.TOUCH_DOWN: mTouchEventListener.onTouchDown(this); break;
	   	case ContentTouchEvent.TOUCH_IN:   mTouchEventListener.onTouchIn(this);   break;
	   	case ContentTouchEvent.TOUCH_OUT:  mTouchEventListener.onTouchOut(this);  break;
	   	default: break;
	   	}
	}

	/**
	 * An explicit wrap mode from the JSON is never overridden. For versions other than 1 and 2 the
	 * mode stays NONE, but attributes are still pushed.
	 */
	public void setContentVersion(int version) {
		// If no content wrapping was selected, pick it by contents version
		if(mWrapMode == ContentWrapMode.WRAP_MODE_NONE){
			switch (version){
				case 1:
					mWrapMode = ContentWrapMode.WRAP_MODE_REF_WIDTH;
					break;
				case 2:
					mWrapMode = ContentWrapMode.WRAP_MODE_REF_WIDTH_FIXED;
					break;
				default:
					break;
			}
			updateContentAttributes();
		}
	}
	
	public void onAppResume(){
		// Resume clears the background flag before notifying native code. Pause only sets the
		// flag.
		isAppInBg = false;
		onAppResumeNative();
	}
	
	public void onAppPause(){
		isAppInBg = true;
	}
	
	public void onDestroyedForOrientationChange()
	{
	}
	
	native void onAppResumeNative();

}
