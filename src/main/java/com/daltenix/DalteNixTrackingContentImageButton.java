/*
 * Tracking content drawn as a native button with separate images for the normal and pressed
 * states. When built from JSON, it also installs a click listener that opens the content's
 * hyperlink in a viewer activity. Drawing, updates, touch events, attribute updates and cleanup go
 * to native methods.
 */
package com.daltenix;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

public class DalteNixTrackingContentImageButton extends DalteNixTrackingContent {

    protected String mButtonUri; //for the normal state
    protected String mButtonPressedUri; //for the pressed state


    /**
     * This constructor installs no click listener, so a tap opens nothing unless a listener is set
     * afterwards.
     */
    public DalteNixTrackingContentImageButton(String buttonUri, String buttonPressedUri) {
        super();
        mButtonUri = buttonUri;
        mButtonPressedUri = buttonPressedUri;
        mType = ContentType.CONTENT_TYPE_IMAGE_BUTTON;

        mNativeContentPtr = createNativeButtonContent();

    }

    public DalteNixTrackingContentImageButton(JSONObject jsonObj) throws CraftARSDKException {
        super(jsonObj);
        //parse the content specific data

        mButtonUri = jsonObj.optString("button_url");
        mButtonPressedUri = jsonObj.optString("button_pressed_url");

        // Both images are required. optString gives an empty string for a missing key, so a
        // missing or empty value in either field fails construction before the native object is
        // created.
        if (mButtonUri.isEmpty() || mButtonPressedUri.isEmpty()) {
            throw new CraftARSDKException(0, "Missing button_url or button_pressed_url on Button content");
        }

        mNativeContentPtr = createNativeButtonContent();

        setContentClickListener(new DalteNixTouchEventInterface.OnContentClickListener() {
            @Override
            public void onClick(DalteNixTrackingContent content) {
                // An empty hyperlink makes the click do nothing.
                if (!content.mHyperlinkUrl.isEmpty()) {
                    Uri url;
                    // check if the hyperlink starts with http:// or https://
                    if (content.mHyperlinkUrl.startsWith("http://")
                            || content.mHyperlinkUrl.startsWith("https://")) {
                        url = Uri.parse(content.mHyperlinkUrl);
                    } else {
                        // if it doesn't, append http://
                        url = Uri.parse("http://" + content.mHyperlinkUrl);
                    }

                    Intent it = new Intent(Intent.ACTION_VIEW, url);
                    // Android requires FLAG_ACTIVITY_NEW_TASK when the starting context is not an
                    // Activity, and with it the viewer opens in its own task.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    CraftARSDK.mContext.startActivity(it);
                }
            }
        });

    }

    @Override
    protected void drawWithItemPose(float[] itemTranslation, float[] itemRotation, int drawMode) {
        drawNativeButtonContentWithItemPose(itemTranslation, itemRotation, drawMode);
    }

    @Override
    protected void trackingStarted() {
    }

    @Override
    protected void trackingLost() {
    }

    @Override
    public void update() {
        updateNativeImageButtonContent();
    }

    @Override
    protected void finalize() {
        // Zeroing the pointer keeps the native button from being destroyed twice.
        if (mNativeContentPtr != 0) {
            destroyNativeButtonContent();
            mNativeContentPtr = 0;
        }
    }

    @Override
    void setTouchEvent(int touchEvent) {
        setNativeTouchEvent(touchEvent);
        super.setTouchEvent(touchEvent);
    }

    private native long createNativeButtonContent();
    private native void destroyNativeButtonContent();
    private native void drawNativeButtonContentWithItemPose(float[] itemTranslation, float[] itemRotation, int drawMode);
    private native void updateNativeImageButtonContent();
    private native void setNativeTouchEvent(int touchEvent);

    @Override
    protected void contentLoadFinalized(boolean success) {
        // Only the status is updated here; no listener is told about the result.
        mStatus = success ? ContentStatus.STATUS_READY : ContentStatus.STATUS_ERROR;
    }

    @Override
    protected void updateContentAttributes() {
        updateNativeContentImageButtonAttribs();
    }

    private native void updateNativeContentImageButtonAttribs();


}
