/*
 * Static helpers that read optional content settings from a JSON object: wrap mode, scale,
 * translation and rotation, plus a builder that turns Euler angles into a 4x4 matrix. A missing
 * field gives a default: scale (1, 1, 1), translation (0, 0, 0), WRAP_MODE_NONE, or null for both
 * rotations. A present field with the wrong element count, a non-numeric entry or an unknown wrap
 * mode throws CraftARSDKException with code 0.
 */
package com.daltenix;

import android.opengl.Matrix;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UtilsTrackingContent {

	public static int wrapModeFromJSON(JSONObject parentJson)
			throws CraftARSDKException {
		// optString yields "" for a missing key, so an absent wrap_mode maps to WRAP_MODE_NONE.
		// Matching is case-sensitive.
		String wrapModeS = parentJson.optString("wrap_mode");
		if (wrapModeS.equals(DalteNixTrackingContent.ContentWrapMode.WRAP_KEY_SCALE_FILL)) {
			return DalteNixTrackingContent.ContentWrapMode.WRAP_MODE_SCALE_FILL;
		} else if (wrapModeS.equals(DalteNixTrackingContent.ContentWrapMode.WRAP_KEY_ASPECT_FIT)) {
			return DalteNixTrackingContent.ContentWrapMode.WRAP_MODE_ASPECT_FIT;
		} else if (wrapModeS.equals(DalteNixTrackingContent.ContentWrapMode.WRAP_KEY_ASPECT_FILL)) {
			return DalteNixTrackingContent.ContentWrapMode.WRAP_MODE_ASPECT_FILL;
		} else if (wrapModeS.equals("")) {
			return DalteNixTrackingContent.ContentWrapMode.WRAP_MODE_NONE;
		} else {
			// Any other non-empty string, including different letter case, is rejected.
			throw new CraftARSDKException(0,
				"Invalid content wrap mode '" + wrapModeS + "'.");
		}
	}

	public static float[] scaleFromJSON(JSONObject parentJson) throws CraftARSDKException {
		// optJSONArray also returns null when "scale" holds a non-array value, so that case gets
		// the default too.
		JSONArray scaleJ = parentJson.optJSONArray("scale");
		if (scaleJ == null) {
			float[] scaleDefault = {1f, 1f, 1f}; 
			return scaleDefault;
		}
		// The count is checked before the values, so a wrong count is reported even if the entries
		// are valid numbers.
		if (scaleJ.length() != 3) {
			throw new CraftARSDKException(0, "Scale has "
					+ scaleJ.length() + " values, should have 3.");
		}
		try {
			float[] scale = new float[3];
			scale[0] = (float) scaleJ.getDouble(0);
			scale[1] = (float) scaleJ.getDouble(1);
			scale[2] = (float) scaleJ.getDouble(2);
			return scale;
		} catch (JSONException e) {
			throw new CraftARSDKException(0,
					"Invalid type in scale");
		}
	}

	public static float[] rotationMatrixFromJSON(JSONObject parentJson) throws CraftARSDKException {
		// A missing or non-array value returns null, unlike scale and translation, which fall back
		// to defaults.
		JSONArray rotationMatrixJ = parentJson.optJSONArray("rotation_matrix");
		if (rotationMatrixJ == null) {
			return null;
		}
		if (rotationMatrixJ.length() != 16) {
			throw new CraftARSDKException(0, 
					"Rotation Matrix has " + rotationMatrixJ.length() + " values, " +
					"should have 16.");
		}
		try {
			float[] rotationMatrix = new float[16];
			for (int i = 0; i < 16; i++) {
				// The 16 values are kept in the order they appear in the JSON array.
				rotationMatrix[i] = (float) rotationMatrixJ.getDouble(i);
			}
			return rotationMatrix;
		} catch (JSONException e) {
			throw new CraftARSDKException(0,
					"Invalid type in rotation matrix");
		}
	}
	
	public static float[] rotationEulerFromJSON(JSONObject parentJson) throws CraftARSDKException {
		// Expects three angles in x, y, z order, as rotationMatrixFromRotationEuler consumes them.
		JSONArray rotationEulerJ = parentJson.optJSONArray("rotation_euler");
		if (rotationEulerJ == null) {
			return null;
		}
		if (rotationEulerJ.length() != 3) {
			throw new CraftARSDKException(0, "Rotation Matrix has "
					+ rotationEulerJ.length() + " values, should have 3.");
		}
		try {
			float[] rotationEuler = new float[3];
			for (int i = 0; i < 3; i++) {
				rotationEuler[i] = (float) rotationEulerJ.getDouble(i);
			}
			return rotationEuler;
		} catch (JSONException e) {
			throw new CraftARSDKException(0,
					"Invalid type in rotation euler array");
		}
	}
	
	
	/**
	 * Starts from identity and post-multiplies rotations about x, then y, then z, in degrees, so
	 * the matrix equals Rx·Ry·Rz. A null array gives the identity. Example: {0, 0, 90} yields a
	 * pure 90-degree turn about z.
	 */
	public static float[] rotationMatrixFromRotationEuler(float[] rotationEuler) {
		float[] rotationMatrix = new float[16];
        Matrix.setIdentityM(rotationMatrix, 0);
        if (rotationEuler != null)
        {
            Matrix.rotateM(rotationMatrix, 0, rotationEuler[0], 1.0f, 0f, 0f);
            Matrix.rotateM(rotationMatrix, 0, rotationEuler[1], 0f, 1.0f, 0f);
            Matrix.rotateM(rotationMatrix, 0, rotationEuler[2], 0f, 0f, 1.0f);
        }
        return rotationMatrix;
	}
	

	public static float[] translationFromJSON(JSONObject parentJson) throws CraftARSDKException {
		// Like scale, a missing or non-array "translation" falls back to the default rather than
		// null.
		JSONArray translationJ = parentJson.optJSONArray("translation");
		if (translationJ == null) {
			float[] translationDefault = {0f, 0f, 0f}; 
			return translationDefault;
		}
		if (translationJ.length() != 3) {
			throw new CraftARSDKException(0, "Translation has "
					+ translationJ.length() + " values, should have 3.");
		}
		try {
			float[] translation = new float[3];
			for (int i = 0; i < 3; i++)
				translation[i] = (float) translationJ.getDouble(i);
			return translation;
		} catch (JSONException e) {
			throw new CraftARSDKException(0,
					"Invalid type in translation array");
		}
	}
	
}
