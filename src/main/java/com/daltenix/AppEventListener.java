/*
 * AppEventForwarder calls implementers in registration order, once per event.
 */
package com.daltenix;

/**
 * Receives the app's lifecycle events forwarded by AppEventForwarder.
 */
interface AppEventListener {
	void onAppResume();
	void onAppPause();
	void onAppFinish();
}
