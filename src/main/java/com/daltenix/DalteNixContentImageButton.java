/*
 * Shows an image button as AR content by handing a normal and a pressed image URI to a native
 * counterpart. The native handle is created in each constructor and released in finalize. Drawing,
 * per-call updates, attribute refreshes and touch events are passed on to native methods. When
 * built from JSON, relative "media" paths are resolved against the on-device collections root, and
 * a click listener opens the content's hyperlink in a browser.
 */
package com.daltenix;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

public class DalteNixContentImageButton extends DalteNixContent {
protected String mButtonUri;
protected String mButtonPressedUri;

	
	/**
	 * Unlike the JSON constructor, this one neither checks the URIs for emptiness nor resolves
	 * them against the collections root.
	 */
	public DalteNixContentImageButton(String buttonUri, String buttonPressedUri) {
		mButtonUri = buttonUri;
		mButtonPressedUri = buttonPressedUri;
		mType = ContentType.CONTENT_TYPE_IMAGE_BUTTON;
		mNativeContentPtr = createNativeButtonContent();
	}
	
	public DalteNixContentImageButton(JSONObject contentJSON) throws CraftARSDKException{
		super(contentJSON);
		mButtonUri = contentJSON.optString("button_url");
		mButtonPressedUri = contentJSON.optString("button_pressed_url");
		// optString returns an empty string for a missing key, so a missing key fails this length
		// check; both URIs are required, and the exception carries code 0.
		if(mButtonUri.length() <= 0 || mButtonPressedUri.length() <= 0) {
			throw new CraftARSDKException(0, "Missing button_url or button_pressed_url on Button content");
		}
		// A URI such as "media/btn.png" becomes "<collectionsRoot>/media/btn.png"; absolute or
		// remote URIs are kept as given.
		if(mButtonUri.startsWith("media"))
			mButtonUri = DalteNixOnDeviceCollectionManager.Instance().collectionsRoot + "/" + mButtonUri;
		if(mButtonPressedUri.startsWith("media"))
			mButtonPressedUri = DalteNixOnDeviceCollectionManager.Instance().collectionsRoot + "/" + mButtonPressedUri;
		mNativeContentPtr = createNativeButtonContent();
		this.setContentClickListener(new DalteNixTouchEventInterface.OnContentClickListener() {

			@Override
			public void onClick(DalteNixTrackingContent content) {
				// An empty hyperlink makes the click a no-op.
				if(content.mHyperlinkUrl.length() <= 0)
					return;
				else{
					Uri contentUri;
					if(!content.mHyperlinkUrl.startsWith("http://") && !content.mHyperlinkUrl.startsWith("https://"))
						contentUri = Uri.parse("http://" + content.mHyperlinkUrl);
					else contentUri = Uri.parse(content.mHyperlinkUrl);
					Intent launchBrowser = new Intent(Intent.ACTION_VIEW, contentUri);
					// The browser is started in its own task; if no activity is registered, the
					// click is silently ignored.
					launchBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
                    if (CraftARSDK.mActivity != null)
                        CraftARSDK.mActivity.startActivity(launchBrowser);
				}
			}
			
		});
	}
	
	@Override
	protected void drawWithItemPose(float[] itemTranslation, float[] itemRotation, int drawMode) {
		drawNativeButtonContentWithItemPose(itemTranslation, itemRotation, drawMode);
	}
	
	@Override
	protected void finalize() {
		// A zero handle means the native content is absent or already destroyed; resetting it to 0
		// prevents a second destroy.
		if(mNativeContentPtr!=0) {
			destroyNativeButtonContent();
			mNativeContentPtr = 0;
		}
	}
	
	@Override
	void setTouchEvent(int event){
		// The native side sees the event before the base class handles it.
		setNativeTouchEvent(event);
		super.setTouchEvent(event);
	}
	

	@Override
	protected void contentLoadFinalized(boolean success) {
		mStatus = success ? ContentStatus.STATUS_READY : ContentStatus.STATUS_ERROR;
	}
	
	@Override
	protected void updateContentAttributes() {
		updateNativeContentImageButtonAttribs();
	}
	

	@Override
	public void update() {
		updateNativeImageButtonContent();
	}
	
	private native long createNativeButtonContent();
	private native void destroyNativeButtonContent();
	private native void drawNativeButtonContentWithItemPose(float[] itemTranslation, float[] itemRotation, int drawMode);
	private native void updateNativeImageButtonContent();
	private native void setNativeTouchEvent(int event);
	private native void updateNativeContentImageButtonAttribs();
}
