/*
 * Tracking content that shows a single image through a native content object, built either from a
 * URI or from a JSON object. Drawing, per-frame updates, touch events, attribute updates and
 * cleanup are all forwarded to native methods.
 */
package com.daltenix;

import org.json.JSONObject;

public class DalteNixTrackingContentImage extends DalteNixTrackingContent {


    //the image content has only a simple url, to point to the image for downloading
    protected String mImageUri;

    public DalteNixTrackingContentImage(String imageUri) {
        super();
        mImageUri = imageUri;
        mType = ContentType.CONTENT_TYPE_IMAGE;


        // Unlike the JSON constructor, this one applies no check to the URI before the native
        // object is created.
        mNativeContentPtr = createNativeImageContent();

    }

    public DalteNixTrackingContentImage(JSONObject jsonObj) throws CraftARSDKException {
        super(jsonObj);

        //parse the content specific data


        mImageUri = jsonObj.optString("image_url");
        // optString returns an empty string for a missing key, so this one check rejects both an
        // absent and an empty image_url before any native object exists.
        if (mImageUri.isEmpty()) {
            throw new CraftARSDKException(0, "Image content has no image_url field");
        }

        mNativeContentPtr = createNativeImageContent();
    }

    @Override
    protected void drawWithItemPose(float[] itemTranslation, float[] itemRotation, int drawMode) {
        drawNativeImageContentWithItemPose(itemTranslation, itemRotation, drawMode);
    }

    @Override
    protected void trackingStarted() {
    }

    @Override
    protected void trackingLost() {
    }

    @Override
    public void update() {
        updateNativeImageContent();
    }

    @Override
    protected void finalize() {
        // Zeroing the pointer keeps the native object from being destroyed twice.
        if (mNativeContentPtr != 0) {
            destroyNativeImageContent();
            mNativeContentPtr = 0;
        }
    }

    @Override
    void setTouchEvent(int touchEvent) {
        setNativeTouchEvent(touchEvent);
        super.setTouchEvent(touchEvent);
    }

    @Override
    protected void contentLoadFinalized(boolean success) {
        // Only the status changes here; no listener is notified.
        mStatus = success ? ContentStatus.STATUS_READY : ContentStatus.STATUS_ERROR;
    }

    @Override
    protected void updateContentAttributes() {
        updateNativeContentImageAttribs();
    }

    private native long createNativeImageContent();
    private native void destroyNativeImageContent();
    private native void drawNativeImageContentWithItemPose(float[] itemTranslation, float[] itemRotation,
                                                          int drawMode);
    private native void updateNativeImageContent();
    private native void setNativeTouchEvent(int touchEvent);
    private native void updateNativeContentImageAttribs();
}
