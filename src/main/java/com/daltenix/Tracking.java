package com.daltenix;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;

/**
 * DalteNix Tracking free class for DalteNix.
 * 
 *  The Tracking class manages the DalteNix tracking instance in the native code.
 *  It is responsible to manage the tracking of the markers through DalteNix SDK
 *  
 *  The class is a singleton.
 */
class Tracking 
{	
	/** The tag used in the log messages **/
	static final String TAG = "DalteNixTracking"; 

	/** 
	 * load the native library so that the native calls can be made 
	 */
	static {
		// Runs when the class is first loaded, so the library is in place before any native method
		// is called.
		System.loadLibrary("DalteNixTracking");
	}

	/** 
	 * The singleton instance of the class
	 * @see Tracking#Instance()
	 */
	static Tracking instance = null;
    
	/**
	 * Static class implementing the singleton behaviour
	 * @return the singleton instance 
	 */
	public static Tracking Instance() 
	{
		// initNative runs only when the instance is created, before it is returned to the first
		// caller.
		if(instance == null) {
			instance = new Tracking();
			instance.initNative();
		}
		return instance;
	}

	/** The context set through setContext **/
	static Context mContext = null;

	/**
	 * Sets the context
	 * @param c context
	 */
	public void setContext(Context c)
	{
		mContext = c;    	
	}

	boolean initialized = false;

	private class TrackingInternalErrors{
		static final int ERROR_ADDING_REFERENCE = -1;
		static final int ERROR_MAX_REF_EXCEEDED = -2;
		static final int ERROR_TRACKING_NOT_READY = -3;
		static final int ERROR_VALIDATION = -4;
	}

	private boolean mTracking = false;

	/**
	 * List of the patterns being tracked
	 */
	private ArrayList<PatternInfo> mPatterns = new ArrayList<PatternInfo>();

	public ArrayList<PatternInfo> getPatterns(){
		return mPatterns;
	}

	private Tracking() {
	}

	//Native methods

	/**
	 * initializes the tracking instance in the native code
	 */
	private native void initNative();

	private native void setupCameraNative(int width, int height);
	public void setupCamera(int width, int height)
	{
		setupCameraNative(width, height);
	}

	/**
	 * checks the quality of the video frame to ensure that it is ok for tracking
	 * @param pixelsGRAY video frame data
	 * @param width frame width
	 * @param height frame height
	 * @return percentage of the quality of the frame
	 */
	private native float checkImageQualityNative(byte[] pixelsGRAY, int width, int height);
	public float checkImageQuality(byte[] pixelsGRAY, int width, int height)
	{
		return checkImageQualityNative(pixelsGRAY, width, height);
	}

	private native void setupValidationNative(String key);
	
	/**
	 * Sets up the validation system, stripping the PEM header, footer
	 * and carriage returns from the key
	 * 
	 * @param validationKey the public key needed to validate the licence
	 */
	public void setValidationKey(String validationKey)
	{
		// Carriage returns are removed first so that the header with "\n" also matches CRLF input,
		// for example "-----BEGIN PUBLIC KEY-----\r\nABC\r\n-----END PUBLIC KEY-----" becomes
		// "ABC\n".
		validationKey = validationKey.replaceAll("\r", "");
		validationKey = validationKey.replace("-----BEGIN PUBLIC KEY-----\n", "");
		validationKey = validationKey.replace("-----END PUBLIC KEY-----", "");
		setupValidationNative(validationKey);
	}

	/**
	 * Adds an item to tracking via the native method
	 * @param trackingData tracking data of the item
	 * @return id of the pattern added, negative on error
	 */
	private native int addReferenceNative(byte[] trackingData, long dataLength);
	public Pair<DalteNixError,PatternInfo> addPattern(byte[] trackingData)
	{
		// A null trackingData throws here, before any native call.
		int id = addReferenceNative(trackingData,trackingData.length);
		if(id < 0){
			DalteNixError error = null;
			//Translation of error codes to internal error codes.
			switch (id) {
			case TrackingInternalErrors.ERROR_VALIDATION:
				error = new DalteNixError(DalteNixError.ERROR_CODES.DALTENIX_ITEM_AR_ERROR_WRONG_LICENSE,"Error in license validation");
				break;
			case TrackingInternalErrors.ERROR_TRACKING_NOT_READY:
				error =new DalteNixError(DalteNixError.ERROR_CODES.DALTENIX_ITEM_AR_ERROR_INTERNAL,"Tracking not ready");
				break;
			case TrackingInternalErrors.ERROR_MAX_REF_EXCEEDED:
				error =new DalteNixError(DalteNixError.ERROR_CODES.DALTENIX_ITEM_AR_ERROR_LIMIT_EXCEEDED,"Limit of simultaneous AR items reached.");
				break;
			default:
				error =new DalteNixError(DalteNixError.ERROR_CODES.DALTENIX_ITEM_AR_ERROR_INTERNAL,"Error adding item");
				break;
			}
			return new Pair<DalteNixError, PatternInfo>(error, null);
		}
		// Only non-negative ids are recorded, and each one is listed before native code fills in
		// its dimensions.
		PatternInfo patternInfo = new PatternInfo(id);
		mPatterns.add(patternInfo);
		setPatternInfoDimensions(patternInfo, id);
		return new Pair<DalteNixError, PatternInfo>(null, patternInfo);
	}
	private native int setPatternInfoDimensions(PatternInfo info,int id);

	/**
	 * removes an item from tracking by its id
	 * @param id the id of the pattern to remove
	 * @return true if the pattern was removed, false otherwise
	 */
	private native boolean removeReferenceNative(int id);
	public boolean removePattern(int id)
	{
		//Find PatternInfo
		PatternInfo toRemove = null;
		for(PatternInfo cur : mPatterns)
		{
			if(cur.getPatternID() == id)
			{
				toRemove = cur;
				break;
			}
		}
		// Ids that addPattern never recorded return false without reaching native code.
		if(toRemove == null){
			return false;
		}
		boolean patternRemoved = removeReferenceNative(id);
		// When native removal fails, the entry stays listed so the list keeps matching the native
		// side.
		if(!patternRemoved)
			return false;
		 mPatterns.remove(toRemove);
		return true;
	}

	private native boolean clearTrackingNative();
	public void removeAllPatterns()
	{
		clearTrackingNative();
		// The list is cleared whatever clearTrackingNative returns.
		mPatterns.clear();
	}
	/**
	 * starts the tracking system in the native side
	 * @return true if tracking started, false otherwise
	 */
	private native boolean startTrackingNative();
	public boolean startTracking()
	{
		// A second start is refused, and mTracking then holds only what native start reported.
		if (mTracking)
			return false;
		mTracking = startTrackingNative();
		return mTracking;
	}

	/**
	 * stops the tracking system in native side
	 * @return true if tracking was stopped, false otherwise
	 */
	private native boolean stopTrackingNative();
	public boolean stopTracking()
	{
		if (!mTracking)
			return false;
		// mTracking stays true if the native stop fails, so stopTracking can be called again.
		boolean ok = stopTrackingNative();
		if (ok)
			mTracking = false;
		return ok;
	}

	/**
	 * Returns the tracking status of this object
	 * @return Whether tracking has started or not
	 */
	public boolean isTracking()
	{
		return mTracking;
	}

	private native boolean updatePatternInfoNative(PatternInfo info, int id);

	/**
	 * Updates a {@link PatternInfo} with the current position and quality of the tracked item.
	 * @param patternInfo to be updated with the current position and quality of the tracked item
	 * @return true if the {@link PatternInfo} was updated
	 */
	public boolean updatePatternInfo(PatternInfo patternInfo) {
		// patternInfo must be non-null, because its id is read here.
		return updatePatternInfoNative(patternInfo,patternInfo.getPatternID());
	}

	/**
	 * Process a frame passed to the tracking system, only while tracking
	 * @param frameGRAY pixel values of a grayscale image
	 */
	private native void processFrameNative(byte[] frameGRAY);
	public void processFrame(byte[] frameGRAY)
	{
		// Frames that arrive while not tracking are dropped without notice.
		if (mTracking)
			processFrameNative(frameGRAY);
	}
}
