package com.daltenix;

import android.opengl.Matrix;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Item with AR contents that can be tracked.
 */
public class DalteNixItemAR extends DalteNixItem {
	class TrackingData{
		byte[] data;
		String publicKey;
	}
	
	private PatternInfo mPatternInfo;
	private JSONObject mJSONContents;
	private TrackingData mTrackingData;
	/**
	 * Starts at -1 and is not set anywhere in this class.
	 */
	int mReferenceId = -1;

	/**
	 * TrackingResult for this item
	 */
	TrackingResult mResult = null;

	/**
	 * Item is tracked or not.
	 */
	boolean mIsTracked = false;

	/**
	 * List of contents
	 */
	private ArrayList<DalteNixTrackingContent> mContents = new ArrayList<DalteNixTrackingContent>();
	private int mContentsVersion = 0;

	private static DalteNixTrackingContentFactory mContentFactory = new DalteNixTrackingContentFactory();

	private float[] mItemTranslation;
	private float[] mItemRotation;

	/**
	 * DalteNixItemAR constructor
	 * Parses the item from the provided json data
	 */
	public DalteNixItemAR(JSONObject itemJSONObject) throws CraftARSDKException {
		super(itemJSONObject);
		JSONObject item = itemJSONObject.optJSONObject("item");
		// setup contents
		JSONObject contents = item.optJSONObject("content");
		// Items without a "content" object keep an empty contents list.
		if (contents != null) {
			populateContents(contents);
		}

		// set identity 4x4 item rotation matrix, and zero 3d translation
		mItemRotation = new float[16];
		// Indices 0, 5, 10 and 15 are the diagonal of a 4x4 array, so the item starts with an
		// identity rotation and zero translation until tracking supplies a pose.
		Arrays.fill(mItemRotation, 0);
		mItemRotation[0] = 1;
		mItemRotation[5] = 1;
		mItemRotation[10] = 1;
		mItemRotation[15] = 1;

		mItemTranslation = new float[3];
		Arrays.fill(mItemTranslation, 0);
	}

	public DalteNixItemAR(DalteNixCollection collection, JSONObject itemJSON) {
		super(collection, itemJSON);		

		mTrackingData = new TrackingData();
		mTrackingData.publicKey = collection.getPublicKey();
		String collectionLocalPath = collection.getLocalPath();
		
		// A non-null local path means an offline collection, whose tracking data is read from
		// "<path>/<uuid>.ctf".
		if(collectionLocalPath != null) // it is offline
		{
			try {

				String itemUUID = itemJSON.getString("uuid");

				byte [] trackingData = null;

				CLog.d("Creating offline ARItem");
				
				//read file
				String trackingDataPath = collectionLocalPath + "/" + itemUUID + ".ctf";


				File f = new File(trackingDataPath);

				trackingData = new byte[(int) f.length()];



				FileInputStream fis = new FileInputStream(trackingDataPath);


				fis.read(trackingData);



				fis.close();						
				
				mTrackingData.data = trackingData;
				mTrackingDataField = Base64.encodeToString(trackingData, Base64.NO_WRAP);


				
			} catch (Exception e) {
				// Any failure returns early. Data stays null, and mJSONContents and
				// mItemRotation stay null because they are only set at the end.
				e.printStackTrace();
				return;
			}
		} else { // this is an online collection
			try {
			
			//read tracking
			String trackingDataStr = itemJSON.getString("tracking");
			byte[] trackingData = Base64.decode(trackingDataStr, Base64.DEFAULT);
	
			mTrackingData.data = trackingData;
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
		}
		
		
		
		
		
		//read JSON contents
		mContents = new ArrayList<DalteNixTrackingContent>();
		mJSONContents = itemJSON.optJSONObject("content");
		mItemRotation = new float[16];
		Matrix.setIdentityM(mItemRotation, 0);
		mItemTranslation = new float[3];
	}
	
	/**
	 * The constructor does not build contents. Each call appends without clearing, so calling
	 * twice adds every content twice. Version errors are logged, not thrown.
	 */
	public void instantiateContents(){
		if(mJSONContents != null) {
				try {
					populateContents(mJSONContents);
				} catch (CraftARSDKException e) {
					e.printStackTrace();
				}
		}
	}
	
	public TrackingData getTrackingData() {
		return mTrackingData;
	}

	public boolean isTracked() {
		return mIsTracked;
	}
	
	void setPatternInfo(PatternInfo patternInfo) {
		mPatternInfo = patternInfo;
	}
	
	PatternInfo getPatternInfo() {
		return mPatternInfo;
	}
	
	int getReferenceWidth() {
		if (mPatternInfo != null)
			return mPatternInfo.getPatternWidth();
		return 0;
	}

	int getReferenceHeight() {
		if (mPatternInfo != null)
			return mPatternInfo.getPatternHeight();
		return 0;
	}
    
    /**
     * Rotation from the item model-space to the item world-space
     * */
	public void setRotationMatrix(float[] rotationMatrix) {
		if(rotationMatrix.length != 16)
			throw new RuntimeException(new Exception("The rotation matrix should be 4x4"));
		// The caller's array is kept by reference, and getRotationMatrix returns that same array.
		if(rotationMatrix[12] != 0 || 
			rotationMatrix[13] != 0 || 
			rotationMatrix[14] != 0 || 
			rotationMatrix[15] != 1)
			throw new RuntimeException(new Exception("The rotation matrix should be homogeneous"));
		mItemRotation = rotationMatrix;
	}
	
	
	public float[] getRotationMatrix() {
		return mItemRotation;
	}

	/**
     * Translation from the item model-space to the item world-space
     * */
	public void setTranslation(float x, float y, float z) {
		mItemTranslation = new float[] {x, y, z};
	}
	
	public float[] getTranslation() {
		return mItemTranslation;
	}

	/**
	 * The factory is static, so a new one affects every item parsed afterwards. Items already
	 * built keep their contents.
	 */
	public static void setContentFactory(DalteNixTrackingContentFactory contentFactory){
		mContentFactory = contentFactory;
	}

	/**
	 * Populate contents looking at version
	 */
	private void populateContents(JSONObject contentsJSON) throws CraftARSDKException {
		// Get version
		mContentsVersion = contentsJSON.optInt("version", -1);

		// Version 1 logs a warning and falls through to version 2, so both versions are accepted.
		// A missing version (-1) aborts the whole item. Any other number is logged and treated as
		// version 2.
		switch (mContentsVersion) {
		case -1:
			throw new CraftARSDKException(1, "Contents version missing");
		case 1:
			CLog.w("Content version 1 will be deprecated soon. Update your contents to the new version");
		case 2:
			break;
		default:
			CLog.w("Content version mismatch.");
			mContentsVersion = 2;
			break;
		}

		JSONArray contents = null;
		if(mContentsVersion == 1) {
			contents = contentsJSON.optJSONArray("contents");
		}
		else {
			// For version 2 this reads the array "contents_v2". Version 1 reads the plain
			// "contents" array.
			contents = contentsJSON.optJSONArray("contents_v"+mContentsVersion);
		}
		// Without the array of its version, the item has no contents.
		for (int i = 0; contents != null && i < contents.length(); ++i) {
			try {
				// A content that fails to parse is logged and skipped, so one bad entry does not
				// drop the rest of the item.
				DalteNixTrackingContent content = mContentFactory.contentFromJSONObject(contents.optJSONObject(i));
				// Passing the version lets a content with no wrap mode pick its default from it.
				content.setContentVersion(mContentsVersion);
				mContents.add(content);
			}catch (CraftARSDKException e){
				CLog.e("Invalid content for item "+getItemName()+": "+e.getMessage());
			}
		}
	}

	/**
	 * Add one content to the contents list
	 * @param content the content to add
	 */
	public void addContent(DalteNixTrackingContent content) {
		mContents.add(content);
	}

	/**
	 * Remove one content from the contents list
	 * @param content to remove
	 */
	public void removeContent(DalteNixTrackingContent content) {
		// The content is told tracking was lost and releases its resources before it leaves the
		// list.
		content.trackingLost();
		content.clearContentResources();
		mContents.remove(content);
	}

	/**
	 * Clear the contents list
	 */
	public synchronized void clearContents() {
		for(DalteNixTrackingContent content : mContents){
			content.trackingLost();
			content.clearContentResources();
		}
		mContents.clear();
	}

	/**
	 * Get the contents list
	 * @return a copy of the content list
	 */
	public synchronized ArrayList<DalteNixTrackingContent> getContents() {
		// This is a shallow copy. Callers can change the returned list without affecting this
		// item, but the content objects are shared.
		return (ArrayList<DalteNixTrackingContent>) mContents.clone();
	}

	/**
	 * Notify all contents in list of tracking having been started
	 */
	protected void trackingStarted() {
		CLog.d("trackingStarted in item:"+this.getItemName());
		// Iterates over a copy, so callbacks may add or remove contents.
		ArrayList<DalteNixTrackingContent> contentsCopy = (ArrayList<DalteNixTrackingContent>) mContents.clone();
		for (DalteNixTrackingContent content : contentsCopy) {
			content.trackingStarted();
		}
	}

	/**
	 * Notify all contents in list of tracking having been lost
	 */
	protected void trackingLost() {
		CLog.d("trackingLost in item:"+this.getItemName());
		ArrayList<DalteNixTrackingContent> contentsCopy = (ArrayList<DalteNixTrackingContent>) mContents.clone();
		for (DalteNixTrackingContent content : contentsCopy) {
			content.trackingLost();
		}
	}

	/**
	 * Get the item's translation for the item, as received by tracking methods.
	 * @return a float-array of length 3 with the translation for this item obtained through tracking, which has to
	 *         be applied to all contents in this item before drawing.
	 */
	public float[] getItemTranslation() {
		// Returns the stored array itself, so writing into it changes this item's pose.
		return mItemTranslation;
	}

	/**
	 * Get the item's rotation matrix for the item, as received by tracking methods.
	 * @return a float-array of length 16 with the rotation for this item obtained through tracking, which has to
	 *         be applied to all contents in this item before drawing.
	 */
	public float[] getItemRotation() {
		return mItemRotation;
	}

	/**
	 * Set the item's translation for the item, as received by tracking methods.
	 * @param newItemTranslation Float-array of length 3 representing the new translation component of the item after
	 *                           it was obtained from tracking.
	 */
	public void setItemTranslation(float[] newItemTranslation) {
		this.mItemTranslation = newItemTranslation;
	}

	/**
	 * Set the item's rotation for the item, as received by tracking methods.
	 * @param newItemRotation Float-array of length 16 representing the rotation component of the item after
	 *                        it was obtained from tracking.
	 */
	public void setItemRotation(float[] newItemRotation) {
		this.mItemRotation = newItemRotation;
	}

	void update(TrackingResult result) {
		// Takes the result's arrays by reference, replacing the identity pose set in the
		// constructor.
		mItemRotation = result.R;
		mItemTranslation = result.t;
	}

	private boolean mDrawOffTracking = false;

	public boolean drawsOffTracking() {
		return mDrawOffTracking;
	}

	/**
	 * Sets whether the contents of this item are drawn off tracking.
	 * This is set to false by default.
	 * @param drawOffTracking value passed on to every content of this item.
	 */
	public void setDrawOffTracking(boolean drawOffTracking) {
		// Only contents already in the list get the flag. Contents added later keep their own
		// setting.
		for ( DalteNixTrackingContent content : mContents){
			content.setDrawsOffTracking(drawOffTracking);
		}
		mDrawOffTracking = drawOffTracking;
	}
}
