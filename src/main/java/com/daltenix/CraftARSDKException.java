/*
 * The code is fixed at construction; DalteNixItem, for one, throws code 1 for a search result that
 * has no item.
 */
package com.daltenix;

/**
 * Error raised by the SDK, with a numeric code and a message.
 */
public class CraftARSDKException extends Exception {

	private final int mErrorCode;

	public CraftARSDKException(int code, String message) {
		super(message);
		mErrorCode = code;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
