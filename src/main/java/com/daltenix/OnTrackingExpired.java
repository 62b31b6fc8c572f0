package com.daltenix;

/**
 * startTracking posts this on the UI thread unless the app is paused.
 */
public interface OnTrackingExpired {
	/**
	 * Inform about the free tracking trial expiration.
	 */
	void onTrackingFreeTrialExpired();

}
