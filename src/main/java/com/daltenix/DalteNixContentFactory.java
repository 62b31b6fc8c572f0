/*
 * Turns a JSON content description into a concrete content object. The type code read from the
 * JSON picks which subclass constructor receives the whole object, and that constructor does the
 * field parsing. An unknown type code raises an exception instead of returning null.
 */
package com.daltenix;

import org.json.JSONObject;

public class DalteNixContentFactory extends DalteNixTrackingContentFactory {
	private static final String TAG = "DalteNixTrackingContentFactory";
	
	@Override
	public DalteNixContent contentFromJSONObject(JSONObject json)
			throws CraftARSDKException 
	{
		CLog.v(TAG, "Creating AR content");
		int type = DalteNixContent.contentTypeFromJSON(json);
		// Stays null only on paths that throw, because every case that breaks assigns it first.
		DalteNixContent content = null;
		
		//Create the content needed
		switch(type)
		{
		case DalteNixTrackingContent.ContentType.CONTENT_TYPE_IMAGE:
			
			CLog.v(TAG, "Creating DalteNixContentImage content");
			content=new DalteNixContentImage(json);
			
			break;
		case DalteNixTrackingContent.ContentType.CONTENT_TYPE_VIDEO:
			CLog.v(TAG, "Creating DalteNixContentVideo content");
			content=new DalteNixContentVideo(json);
			
			break;
		case DalteNixTrackingContent.ContentType.CONTENT_TYPE_3DMODEL:
			// Any error from the 3D model constructor is rethrown with a prefix, so this case
			// never falls through into the image button case.
			try {
				CLog.v(TAG, "Creating DalteNixContent3dmodel content");
				content=new DalteNixContent3dmodel(json);
				
				break;
			}
			catch(Exception ex){
				// Only the message of the caught exception survives, with a prefix added; its
				// original type is not kept.
				throw(new CraftARSDKException(0, "Unable to create 3dmodel content : "+ ex.getMessage()));
			}
		case DalteNixTrackingContent.ContentType.CONTENT_TYPE_IMAGE_BUTTON:
			CLog.v(TAG, "Creating DalteNixContentImageButton content");
			content=new DalteNixContentImageButton(json);
			break;
		default:
			CLog.v(TAG, "Creating contentFromJSONObject, unknown content type");
			throw(new CraftARSDKException(0, "Unknown content type" ));
		}
		return content;
	}
	
}
