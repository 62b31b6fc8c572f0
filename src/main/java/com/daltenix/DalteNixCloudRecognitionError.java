/*
 * Converts a JSON error body into an integer error code, a message and an optional HTTP status.
 * The constructor reads the "message" and "code" fields and turns the code string into an
 * ErrorCodes value through getMappedCode. It falls back to UNKNOWN when either field cannot be
 * read. The two-argument constructor parses the JSON first and then records the HTTP status, and
 * the getters only return the stored fields.
 */
package com.daltenix;

import org.json.JSONException;
import org.json.JSONObject;

public class DalteNixCloudRecognitionError {

	/**
	 * Public integer codes from 1 to 14 returned by getErrorCode; each one except UNKNOWN pairs
	 * with a same-named string in StringErrorCodes.
	 */
	public static final class ErrorCodes {
		public final static int SERVER_ERROR = 1;
		public final static int TOKEN_WRONG = 2;
		public final static int TOKEN_INVALID = 3;
		public final static int IMAGE_NOT_LOADED = 4;
		public final static int IMAGE_NO_DETAILS = 5;
		public final static int IMAGE_TOO_LARGE = 6;
		public final static int IMAGE_TOO_SMALL = 7;	        
		public final static int IMAGE_TRANSPARENCY = 8;	        	        
		public final static int TOKEN_MISSING = 9;		
		public final static int IMAGE_MISSING = 10;		
		public final static int CONNECTION_ERROR = 11;	     
		public final static int INVALID_SERVER_RESPONSE = 12;
		public final static int INVALID_DALTENIX_JSON = 13;
		public final static int UNKNOWN = 14;
	}
	
	/**
	 * Strings expected in the JSON "code" field, which getMappedCode compares against, though the
	 * UNKNOWN string here is never tested.
	 */
	final static class StringErrorCodes {
		public final static String SERVER_ERROR = "SERVER_ERROR";
		public final static String TOKEN_WRONG = "TOKEN_WRONG";
		public final static String TOKEN_INVALID = "TOKEN_INVALID";
		public final static String IMAGE_NOT_LOADED = "IMAGE_NOT_LOADED";
		public final static String IMAGE_NO_DETAILS = "IMAGE_NO_DETAILS";
		public final static String IMAGE_TOO_LARGE = "IMAGE_TOO_LARGE";
		public final static String IMAGE_TOO_SMALL = "IMAGE_TOO_SMALL";
		public final static String IMAGE_TRANSPARENCY = "IMAGE_TRANSPARENCY";
		public final static String TOKEN_MISSING = "TOKEN_MISSING";
		public final static String IMAGE_MISSING = "IMAGE_MISSING";
		public final static String CONNECTION_ERROR = "CONNECTION_ERROR";
		public final static String INVALID_SERVER_RESPONSE = "INVALID_SERVER_RESPONSE";
		public final static String INVALID_DALTENIX_JSON = "INVALID_DALTENIX_JSON";
		public final static String UNKNOWN = "UNKNOWN ERROR";

	}
	
	private int errorCode;
	/**
	 * Starts empty so getErrorMessage returns a non-null string even when "message" cannot be read
	 * from the JSON.
	 */
	private String errorMessage = "";
	/**
	 * Stays 0 when the one-argument constructor is used.
	 */
	private int httpCode;
	
	DalteNixCloudRecognitionError(JSONObject json, int httpCode) {
		this(json);
		// Assigned after delegation because the this(json) call must come first in a constructor.
		this.httpCode = httpCode;
	}
	
	DalteNixCloudRecognitionError(JSONObject json) {
		try {
			// The message is read before the code, so JSON with a message but no code keeps the
			// message and gets UNKNOWN.
			errorMessage = json.getString("message");	
			errorCode = getMappedCode(json.getString("code"));
			
		} catch (JSONException e) {
			CLog.e("DalteNix SDK", "Unable to create the DalteNixCloudRecognitionError");
			errorCode =  ErrorCodes.UNKNOWN;
			e.printStackTrace();
		}
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}	
	
	public int getHttpResponseCode() {
		return httpCode;
	}
	
	private int getMappedCode(String stringErrorCode) {
		// String.matches treats the constant as a regex over the whole string, and these constants
		// hold only letters and underscores, so this acts as exact, case-sensitive equality; for
		// example, "IMAGE_TOO_SMALL" gives 7.
		if (stringErrorCode.matches(StringErrorCodes.IMAGE_NO_DETAILS)) {
			return ErrorCodes.IMAGE_NO_DETAILS;
		}
		else if (stringErrorCode.matches(StringErrorCodes.CONNECTION_ERROR)) {
			return ErrorCodes.CONNECTION_ERROR;
		}
		else if (stringErrorCode.matches(StringErrorCodes.IMAGE_MISSING)) {
			return ErrorCodes.IMAGE_MISSING;
		}
		else if (stringErrorCode.matches(StringErrorCodes.IMAGE_NOT_LOADED)) {
			return ErrorCodes.IMAGE_NOT_LOADED;
		}
		else if (stringErrorCode.matches(StringErrorCodes.SERVER_ERROR)) {
			return ErrorCodes.SERVER_ERROR;
		}
		else if (stringErrorCode.matches(StringErrorCodes.TOKEN_INVALID)) {
			return ErrorCodes.TOKEN_INVALID;
		}
		else if (stringErrorCode.matches(StringErrorCodes.TOKEN_WRONG)) {
			return ErrorCodes.TOKEN_WRONG;
		}
		else if (stringErrorCode.matches(StringErrorCodes.IMAGE_TOO_LARGE)) {
			return ErrorCodes.IMAGE_TOO_LARGE;
		}
		else if (stringErrorCode.matches(StringErrorCodes.IMAGE_TOO_SMALL)) {
			return ErrorCodes.IMAGE_TOO_SMALL;
		}
		else if (stringErrorCode.matches(StringErrorCodes.IMAGE_TRANSPARENCY)) {
			return ErrorCodes.IMAGE_TRANSPARENCY;
		}
		else if (stringErrorCode.matches(StringErrorCodes.TOKEN_MISSING)) {
			return ErrorCodes.TOKEN_MISSING;
		}
		else if (stringErrorCode.matches(StringErrorCodes.INVALID_DALTENIX_JSON)) {
			return ErrorCodes.INVALID_DALTENIX_JSON;
		}
		else if (stringErrorCode.matches(StringErrorCodes.INVALID_SERVER_RESPONSE)) {
			return ErrorCodes.INVALID_SERVER_RESPONSE;
		}
		
		// Any string not listed above, such as "image_too_small" in lower case, ends here and
		// gives 14.
		return ErrorCodes.UNKNOWN;
	}
}
