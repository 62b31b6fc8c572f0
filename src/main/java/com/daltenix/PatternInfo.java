/*
 * Each pattern has a fixed ID given at construction; its status starts as NOT_FOUND and changes
 * only through setPatternStatus.
 */
package com.daltenix;

/**
 * Size and tracking status of one pattern of Tracking.
 */
class PatternInfo {
	enum PATTERN_STATUS {
		NOT_FOUND,
		DETECTED,
		TRACKED
	}

	private final int mPatternID;
	private int mPatternWidth;
	private int mPatternHeight;
	private PATTERN_STATUS mPatternStatus = PATTERN_STATUS.NOT_FOUND;

	PatternInfo(int id) {
		mPatternID = id;
	}

	int getPatternID() {
		return mPatternID;
	}

	int getPatternWidth() {
		return mPatternWidth;
	}

	int getPatternHeight() {
		return mPatternHeight;
	}

	PATTERN_STATUS getPatternStatus() {
		return mPatternStatus;
	}

	void setPatternStatus(PATTERN_STATUS status) {
		mPatternStatus = status;
	}
}
