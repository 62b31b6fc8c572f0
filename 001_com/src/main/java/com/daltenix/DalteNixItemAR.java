package com.daltenix;

import android.opengl.Matrix;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AR item holding tracking data, its contents, and a rotation and translation from model space to
 * world space.
 */
public class DalteNixItemAR extends DalteNixItem{
	class TrackingData{
		byte[] data;
		String publicKey;
	}
	
	private ArrayList<DalteNixContentBase> mContents = new ArrayList<DalteNixContentBase>();
	private PatternInfo mPatternInfo;
	private float[] mRotationMatrix;
	private Quaternion mRotation = new Quaternion(0.0, 0.0, 0.0, 1.0);
	private Vector3 mTranslation = new Vector3(0.0, 0.0, 0.0);
	private JSONObject mJSONContents;
	private TrackingData mTrackingData;
	private int mContentsVersion;
	boolean mDrawsOffTracking = false;
	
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
				


				
			} catch (Exception e) {
				// Any failure returns early. Data stays null, and mJSONContents and
				// mRotationMatrix stay null because they are only set at the end.
				e.printStackTrace();
				return;
			}
		} else { // this is an online collection
			try {
			
			//read tracking
			String trackingDataStr = itemJSON.getString("tracking");
			// Online tracking data is Base64 decoded with flags 0, i.e. Base64.DEFAULT.
			byte[] trackingData = Base64.decode(trackingDataStr, 0);
	
			mTrackingData.data = trackingData;
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
		}
		
		
		
		
		
		//read JSON contents
		mContents = new ArrayList<DalteNixContentBase>();
		mJSONContents = itemJSON.optJSONObject("content");;
		mRotationMatrix = new float[16];
		Matrix.setIdentityM(mRotationMatrix, 0);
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
	
	public void removeContent(DalteNixContentBase content) {
		// Tracking is ended and resources are cleared before the content is dropped from the list.
		content.trackingLost();
		content.clearContentResources();
		mContents.remove(content);
	}
	
	public synchronized void clearContents() {
		for (DalteNixContentBase content : mContents) {
			content.trackingLost();
			content.clearContentResources();
		}
		mContents.clear();
	}
	
	public synchronized ArrayList<DalteNixContentBase> getContents() {
		// Returns a shallow copy: the list is separate, but the content objects are shared.
		return (ArrayList<DalteNixContentBase>) mContents.clone();
	}

	public void addContent(DalteNixContentBase content) {
		mContents.add(content);
	}

	public boolean isTracked() {
		if (mPatternInfo == null)
			return false;
		
		// The item counts as tracked only with status DETECTED or TRACKED.
		if (!(mPatternInfo.getPatternStatus() == PatternInfo.PATTERN_STATUS.DETECTED || mPatternInfo
				.getPatternStatus() == PatternInfo.PATTERN_STATUS.TRACKED))
			return false;
		
		return true;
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
		if(rotationMatrix[12] != 0 && 
			rotationMatrix[13] != 0 && 
			rotationMatrix[14] != 0 && 
			rotationMatrix[15] != 1)
			throw new RuntimeException(new Exception("The rotation matrix should be homogeneous"));
		mRotationMatrix = rotationMatrix;
		mRotation = new Quaternion(mRotationMatrix);
	}
	
	
	public float[] getRotationMatrix() {
		return mRotationMatrix;
	}

	/**
     * Translation from the item model-space to the item world-space
     * */
	public void setTranslation(float x, float y, float z) {
		mTranslation = new Vector3(x, y, z);
	}
	
	public float[] getTranslation() {
		return mTranslation.toFloatArray();
	}
	
	
	//Package-private methods
	void setItemTranslation(Vector3 translation) {
		mTranslation = translation;
	}
	
	void setItemRotation(Quaternion rotation) {
		mRotation = rotation;
		// Keeps the matrix and quaternion forms of the rotation in step.
		mRotationMatrix = rotation.toRotationMatrixFloat();
	}
	
	Quaternion getItemRotation() {
		return mRotation;
	}
	
	Vector3 getItemTranslation() {
		return mTranslation;
	}
	
	public boolean drawsOffTracking() {
		return mDrawsOffTracking;
	}
	
	public void setDrawOffTracking(boolean drawOffTracking) {
		// Applied only to contents present now.
		for (DalteNixContentBase content : mContents) {
			content.setDrawsOffTracking(drawOffTracking);
		}
		mDrawsOffTracking = drawOffTracking;
	}
	
	protected void trackingStarted() {
		CLog.d("trackingStarted in item:"+this.getItemName());
		// Iterates over a copy, so callbacks may add or remove contents.
		ArrayList<DalteNixContentBase> contentsCopy = (ArrayList<DalteNixContentBase>) mContents.clone();
		for (DalteNixContentBase content : contentsCopy) {
			content.trackingStarted();
		}
	}
	
	protected void trackingLost() {
		CLog.d("trackingLost in item:"+this.getItemName());
		// Requires setPatternInfo to have been called first.
		mPatternInfo.setPatternStatus(PatternInfo.PATTERN_STATUS.NOT_FOUND);
		ArrayList<DalteNixContentBase> contentsCopy = (ArrayList<DalteNixContentBase>) mContents.clone();
		for (DalteNixContentBase content : contentsCopy) {
			content.trackingLost();
		}
	}
	
	
	//Populate contents
	private void populateContents(JSONObject contentsJSON) throws CraftARSDKException {
        // A missing version (-1) throws with code 1. Version 1 reads "contents" and version 2
        // reads "contents_v2". Any other value is treated as 2, so version 3 reads "contents_v2".
        mContentsVersion = contentsJSON.optInt("version", -1);
        switch(mContentsVersion) {
            case 1:
                CLog.w("Content version 1 will be deprecated soon. Update your contents to the new version");
                break;
            case 2:
                break;
            case -1:
                throw new CraftARSDKException(1, "Contents version missing");
            default:
                CLog.w("Content version mismatch.");
                mContentsVersion = 2;
                break;
        }

        JSONArray contents = null;
        if(mContentsVersion == 1) {
            //support old version
            contents = contentsJSON.optJSONArray("contents");
        } else {
            //Read contents according to version
            contents = contentsJSON.optJSONArray("contents_v"+mContentsVersion);
        }

		// Invalid entries are logged and skipped; the rest are still added.
		for(int i = 0; i < contents.length(); i++ ) {
			try {
				DalteNixContentBase content = DalteNixContentFactoryBase.createContent(contents.optJSONObject(i));
				content.setContentVersion(mContentsVersion);
				mContents.add(content);								
			} catch (CraftARSDKException e) {
				CLog.e("Invalid content for item " + this.getItemName() + ": "+e.getMessage());
			}
		}
        
	}
}
