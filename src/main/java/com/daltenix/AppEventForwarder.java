/*
 * Holds the listeners in a static CopyOnWriteArrayList, so each forward iterates a snapshot. A
 * listener removed during a pass still gets that pass's event, and a listener added mid-pass gets
 * only later events.
 */
package com.daltenix;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Forwards the activity's resume, pause and finish to every registered listener. Listeners may
 * remove themselves while an event is forwarded.
 */
class AppEventForwarder {
	private static final CopyOnWriteArrayList<AppEventListener> listeners = new CopyOnWriteArrayList<AppEventListener>();

	static void addAppEventListener(AppEventListener listener) {
		// addIfAbsent keeps a listener that is registered twice from being called twice.
		listeners.addIfAbsent(listener);
	}

	static void removeAppEventListener(AppEventListener listener) {
		listeners.remove(listener);
	}

	static void forwardResume() {
		for (AppEventListener listener : listeners) {
			listener.onAppResume();
		}
	}

	static void forwardPause() {
		for (AppEventListener listener : listeners) {
			listener.onAppPause();
		}
	}

	static void forwardFinish() {
		for (AppEventListener listener : listeners) {
			listener.onAppFinish();
		}
	}
}
