package com.daltenix;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.FrameLayout;

import cc.midevia.OFAndroid;

/**
 * Static entry point holding one instance of each module. Most getters return null until init()
 * has run.
 */
public class CraftARSDK {

	/**
	 * Static global instances (access via getter methods)
	 **/
	static ImplDalteNixCloudRecognition mCloudRecognition;
	static ImplDalteNixTracking mTracking;
	static ImplDalteNixCameraOF mCameraOF;
	static ContentRenderer mContentRenderer;
	static Context mContext;
	static DalteNixActivity mActivity;
	static FrameLayout mCameraView;
	static boolean mAppPaused;
	static int mInterfaceRotation;

	/** Handler for OnTrackingExpired events */
	static OnTrackingExpired onTrackingExpiredHandler = null;

	/** SDK-wide listeners of the touch events and clicks on contents */
	private static DalteNixTouchEventInterface.OnTouchEventListener mContentTouchListener = null;
	private static DalteNixTouchEventInterface.OnContentClickListener mContentClickListener = null;

	/** Static init block **/
	static{
        // Load necessary libs
		System.loadLibrary("track");
		// Both native libraries load when this class is first used, before any native method below
		// can be called.
		System.loadLibrary("CraftARSDK");
	}

	private static String sdkLicenseKey = ""; // Default value
	
	/**
	 * Initialise DalteNix SDK, specifying user's Activity as object, giving access to the activity context
	 * This can be used to configure callbacks
	 */
	public static void init(Context hostContext, DalteNixActivity act){
		
		// Initialise with host activity
		mTracking      	    	 = ImplDalteNixTracking.Instance();
		// The handler is bound to the activity's main looper.
		mCloudRecognition  		 = new ImplDalteNixCloudRecognition(new Handler(act.getMainLooper()), true);
		mCameraOF				 = new ImplDalteNixCameraOF(hostContext);
		mContentRenderer    	 = new ContentRenderer();
		mActivity                = act;
		mContext				 = hostContext;
		
		// The activity receives trial-expiry events until setOnTrackingFreeTrialExpiredHandler
		// replaces it.
		onTrackingExpiredHandler = mActivity;
		
		// Every module is created above before any is registered with native code.
		registerCloudRecognition(mCloudRecognition);
		registerCamera(mCameraOF);
        registerTracking(mTracking);
		registerContentRenderer(mContentRenderer);
		mContentRenderer.onAppResume();
		
		
		// Check if this device needs some tweaks...
		// Galaxy nexus has problems in auto-focus mode with focus on touchs
		CLog.e("model: "+Build.MANUFACTURER+" "+Build.MODEL);
		// Matching is case-insensitive and needs both the manufacturer and the model to match.
		if(Build.MANUFACTURER.compareToIgnoreCase("Samsung") == 0 && Build.MODEL.compareToIgnoreCase("Galaxy Nexus") == 0) {
  			mCameraOF.setAutoFocusOnTouch(false);
  			CLog.i("Disabling focus on touch for model Galaxy Nexus");
		}
		
		mAppPaused = false;
	}
	
	/** 
	 * Get the CloudRecognition interface
     * @note: CraftARSDK.init() has to be called first
     */
	public static DalteNixCloudRecognition getCloudRecognition(){
		if (mCloudRecognition == null)
			CLog.e("DalteNix SDK", "CraftARSDK.init() not called. "
					+ "Please, call init() before accessing the cloud recognition module. "
					+ "If you don't need to use the camera, use getCloudRecognition(Activity) instead" );
		return mCloudRecognition;
	}
	
	/** 
	 * Get the CloudRecognition interface (or create it if it doesn't exist)
	 * Warning: when calling this methods, the DalteNixCamera will not be initialized.
	 *
	 * */
	public static DalteNixCloudRecognition getCloudRecognition(Activity act){
		// Creates an instance only when none exists. A later init() replaces it with its own
		// instance.
		if (mCloudRecognition == null){			
			mCloudRecognition = new ImplDalteNixCloudRecognition(new Handler(act.getMainLooper()), false);
		}
		return mCloudRecognition;
	}

	/** Get the Tracking interface */
	public static DalteNixTracking getTracking() { 
		return mTracking; 
	}
	
	/** Get the Camera interface */
	public static DalteNixCamera getCamera() { 
		return mCameraOF; 
	}
	
	public static DalteNixTouchEventInterface.OnTouchEventListener getContentTouchListener() {
		return mContentTouchListener;
	}

	/** Sets a listener that receives the touch events of every content */
	public static void setContentTouchListener(DalteNixTouchEventInterface.OnTouchEventListener listener) {
		mContentTouchListener = listener;
	}

	public static DalteNixTouchEventInterface.OnContentClickListener getContentClickListener() {
		return mContentClickListener;
	}

	/** Sets a listener that receives the clicks on every content */
	public static void setContentClickListener(DalteNixTouchEventInterface.OnContentClickListener listener) {
		mContentClickListener = listener;
	}

	/** Asks the GL view to draw a new frame */
	static void requestRender() {
		if (OFAndroid.getGLView() != null)
			OFAndroid.getGLView().requestRender();
	}

	/** Sets the handler which will be called when the free trial expires */
	public static void setOnTrackingFreeTrialExpiredHandler(OnTrackingExpired handler){
		onTrackingExpiredHandler = handler;
	}
	
	private static void onTrackingFreeTrialExpired(){
		// The flag makes this run once; repeated calls do nothing after the first.
		if(ImplDalteNixTracking.freeTrialExpired)
			return;
		// Tracking is stopped before the items are removed and the tracking state is cleared.
		mTracking.stopTracking();
		mTracking.removeAllItems();
		mTracking.clearTrackingInternal();
		ImplDalteNixTracking.freeTrialExpired = true;
		
		// Avoid calling the onTrackingExpiredHandler if it is not set or if the application is
		// running in background
		if( onTrackingExpiredHandler!=null && !mAppPaused ) mActivity.runOnUiThread(
		    new Runnable() {
				public void run() {
					onTrackingExpiredHandler.onTrackingFreeTrialExpired(); 
				}});
	}
	
	/** Internal Methods: Called from app life-cycle */
	
	private static void onAppPause(){
		CLog.d("onAppPause");
		
		// The paused flag is set first, so a trial expiry during the pause skips the UI callback.
		mAppPaused = true;
		
		// To avoid conflicts between onAppResume and onAppPause calls, only call after init
		if(mContentRenderer != null) mContentRenderer.onAppPause();
		
		// Also notify components that use android resources
		// or have java threads running.
		if(mCloudRecognition != null) mCloudRecognition.onAppPause();
		if(mTracking != null) mTracking.onAppPause();
	}
	
	private static void onAppResume(){
		CLog.d("onAppResume");
		
		mAppPaused = false;
		
		// Make sure interface is as requested
		handleInterfaceRotation();
		
		if(mContentRenderer != null) mContentRenderer.onAppResume();
		if(mCloudRecognition != null) mCloudRecognition.onAppResume();
	}
	
	/**
	 * handle interface rotation.
	 * Passes the current display rotation to the native side to ensure
	 * correct GL surface orientation
	 */
	public static void handleInterfaceRotation(){
		// Does nothing before init() has set the activity.
		if(mActivity != null){
			mInterfaceRotation = ((WindowManager) mActivity.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
			handleInterfaceRotation(mInterfaceRotation);
		}
	}

	/**
	 * Get the requested orientation of the activity from the configuration orientation
	 * and the default display orientation: -1 if the configuration orientation is
	 * neither portrait nor landscape, otherwise 0 or 3 for portrait and 1 or 2 for landscape.
	 */
	@SuppressWarnings({"unused", "deprecation"})
	private static int getRequestedOrientation(){
		int configOrientation = mActivity.getResources().getConfiguration().orientation;
		int defDisplRotation = ((WindowManager) mActivity.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();

		// Example: portrait configuration with display rotation 1 gives 3, and landscape with
		// display rotation 3 gives 2.
		switch(configOrientation){
		case Configuration.ORIENTATION_PORTRAIT:
			if(defDisplRotation == Surface.ROTATION_0 || defDisplRotation == Surface.ROTATION_270)
				return 0;
			else
				return 3;
		case Configuration.ORIENTATION_LANDSCAPE:
			if(defDisplRotation == Surface.ROTATION_0 || defDisplRotation == Surface.ROTATION_90)
				return 1;
			else
				return 2;
		default:
			return -1; // unspecified orientation.
		}
	}
	
	// Native methods
	private static native void registerCloudRecognition(Object cloudRecognition);
	private static native void registerCamera(Object camera);
	private static native void registerTracking(Object tracking);
	private static native void registerContentRenderer(Object contentRenderer);
	private static native void handleInterfaceRotation(int rot);
    private static native void takeSceneCapture();
	
	
	/**
	 * Get the license key for the SDK.
	 */
	public static String getSDKLicenseKey(){ return sdkLicenseKey; }

	/**
	 * Set the license key for the SDK.
	 * @param licenseKey the license key
	 */
	public static void setSDKLicenseKey(String licenseKey){
		sdkLicenseKey = licenseKey;
	}

	/**
	 * get the default video frame rotation, which also is the required
	 * camera capture rotation in case rotation of the camera input is
	 * supported. See DalteNixCamera for details on configuring camera settings.
	 */
	static int getDefaultVideoFrameRotation(){
		return mCameraOF.getDefaultVideoFrameRotation();
	}

	/**
	 * take a scene capture of the current AR view. The resulting scene image
	 * will be passed to the activity's onSceneCapturedCallback() method.
	 */
	static void takeARSceneCapture() {
		takeSceneCapture();
	}

	/**
	 * This method is called from native code when the scene capture was taken,
	 * it decodes the image and passes it to the activity's onSceneCapturedCallback() on the UI thread.
	 */
	private static void sceneCaptureCallback(byte[] encodedImage) {
		// The bitmap is decoded on the calling thread. Only the activity callback runs on the UI
		// thread.
		final Bitmap capturedImage = BitmapFactory.decodeByteArray(encodedImage, 0, encodedImage.length);
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mActivity.onSceneCapturedCallback(capturedImage);
			}
		});
	}
}
