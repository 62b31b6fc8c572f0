/*
 * An immutable pair of one of three ERROR_CODES and a message, both set at construction and read
 * through package-private getters.
 */
package com.daltenix;

/**
 * Error of Tracking.addPattern.
 */
class DalteNixError {
	enum ERROR_CODES {
		DALTENIX_ITEM_AR_ERROR_WRONG_LICENSE,
		DALTENIX_ITEM_AR_ERROR_INTERNAL,
		DALTENIX_ITEM_AR_ERROR_LIMIT_EXCEEDED
	}

	private final ERROR_CODES mErrorCode;
	private final String mErrorMessage;

	DalteNixError(ERROR_CODES errorCode, String errorMessage) {
		mErrorCode = errorCode;
		mErrorMessage = errorMessage;
	}

	ERROR_CODES getErrorCode() {
		return mErrorCode;
	}

	String getErrorMessage() {
		return mErrorMessage;
	}
}
