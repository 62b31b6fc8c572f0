/*
 * Turns a JSON content description into the matching tracking content subclass, chosen by the type
 * code that DalteNixTrackingContent.contentTypeFromJSON reads from the object. An unrecognised
 * code raises CraftARSDKException.
 */
package com.daltenix;

import org.json.JSONObject;

public class DalteNixTrackingContentFactory {
    private static final String TAG = "DalteNixTrackingContentFactory";
    public DalteNixTrackingContentFactory() {}
    public int mContentsVersion=1;
    public DalteNixTrackingContent contentFromJSONObject(JSONObject jsonObject)
            throws CraftARSDKException {
        CLog.v(TAG, "Creating AR content"); //$NON-NLS-1$
        DalteNixTrackingContent content = null;

        int contentType = DalteNixTrackingContent.contentTypeFromJSON(jsonObject);

        switch (contentType) {
            case DalteNixTrackingContent.ContentType.CONTENT_TYPE_IMAGE:
                content = new DalteNixTrackingContentImage(jsonObject);
                break;
            case DalteNixTrackingContent.ContentType.CONTENT_TYPE_VIDEO:
                content = new DalteNixTrackingContentVideo(jsonObject);
                break;
            case DalteNixTrackingContent.ContentType.CONTENT_TYPE_3DMODEL:
                // Any exception from the 3D model constructor is rewrapped with a message prefix,
                // including its own CraftARSDKException. The other content types let their
                // exceptions pass through unchanged.
                try{
                    content = new DalteNixTrackingContent3dmodel(jsonObject);
                } catch(Exception e){
                    throw new CraftARSDKException(0, "Unable to create 3dmodel content : " + e.getMessage());
                }

                break;
            case DalteNixTrackingContent.ContentType.CONTENT_TYPE_IMAGE_BUTTON:
                content = new DalteNixTrackingContentImageButton(jsonObject);
                break;
            default:
                throw new CraftARSDKException(0, "Unknown content type");
        }

        return content;
    }
}
