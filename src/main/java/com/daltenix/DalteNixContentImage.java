/*
 * Image content backed by a native object. Each constructor stores the image location and creates
 * the native counterpart, and the later draw, update, touch and attribute calls act on it.
 * finalize releases that counterpart only once, guarded by the zeroed handle. contentLoadFinalized
 * maps the load result to READY or ERROR.
 */
package com.daltenix;

import org.json.JSONObject;

public class DalteNixContentImage extends DalteNixContent {

	protected String mImageUri;
	
	public DalteNixContentImage(String imageUri) {
		super();
		mImageUri=imageUri;
		mType=ContentType.CONTENT_TYPE_IMAGE;
		mNativeContentPtr = createNativeImageContent();
		
	}
	
	public DalteNixContentImage(JSONObject json) throws CraftARSDKException{
		super( json);
		mImageUri=json.optString("image_url");
		// optString gives an empty string for both an absent and an empty image_url, so both cases
		// reach the exception below without creating a native object.
		if(mImageUri.length()>0)
		{
			//Check if we are importing a local file
			boolean islocal = mImageUri.startsWith("media");
			
			if(islocal)
			{
				// A value such as media/x.png becomes collectionsRoot/media/x.png, while any other
				// value is kept as given.
				mImageUri= DalteNixOnDeviceCollectionManager.Instance().collectionsRoot + "/" +mImageUri;
			}
			
			mNativeContentPtr = createNativeImageContent();
		}
		else{
			throw(new CraftARSDKException(0, "Image content has no image_url field"));
		}
		
	}
	
	@Override
	protected void drawWithItemPose(float[] translation, float[] rotation, int alphaPercent) {
		drawNativeImageContentWithItemPose(translation, rotation, alphaPercent);
	}
	
	@Override
	public void update() {
		updateNativeImageContent();
	}

	
	@Override
	protected void finalize(){
		//We check if finalize has been called previously
		if(mNativeContentPtr!=0){
			destroyNativeImageContent();	
			mNativeContentPtr=0;
		}
	}
	
	void setTouchEvent(int event) {
		setNativeTouchEvent(event);
		
		super.setTouchEvent(event);
	}

	@Override
	protected void contentLoadFinalized(boolean success) {
		mStatus=(success)?ContentStatus.STATUS_READY:ContentStatus.STATUS_ERROR;
	}

	@Override
	protected void updateContentAttributes() {
		updateNativeContentImageAttribs();
	}
	
	private native long createNativeImageContent();
	private native void destroyNativeImageContent();
	private native void drawNativeImageContentWithItemPose(float[] translation, float[] rotation, int alphaPercent);
	private native void updateNativeImageContent();
	private native void setNativeTouchEvent(int event);
	private native void updateNativeContentImageAttribs();
}
