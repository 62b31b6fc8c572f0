/*
 * Logs once at every level under three flag settings and counts the lines that reach the log.
 */
package com.daltenix;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * CLog writes each level only while its ConfCLog flag is on.
 */
@RunWith(RobolectricTestRunner.class)
public class CLogTest {

	@After
	public void restoreDefaults() {
		// Leaves verbose and debug off and the other four levels on, which is the state the first
		// count relies on.
		setAll(false);
		ConfCLog.showWarningLogs = ConfCLog.showInfoLogs = ConfCLog.showErrorLogs = ConfCLog.showWTFLogs = true;
	}

	private static void setAll(boolean on) {
		ConfCLog.showVerboseLogs = ConfCLog.showDebugLogs = ConfCLog.showInfoLogs = on;
		ConfCLog.showWarningLogs = ConfCLog.showErrorLogs = ConfCLog.showWTFLogs = on;
	}

	private static void logEveryLevel() {
		CLog.v("v");
		CLog.d("d");
		CLog.i("i");
		CLog.w("w");
		CLog.e("e");
		CLog.wtf("wtf");
		CLog.e("tag", "e2");
	}

	@Test
	public void eachLevelFollowsItsFlag() {
		ShadowLog.clear();
		logEveryLevel();
		// With those defaults, i, w, e and wtf go under the SDK tag and e2 under its own tag: 5 in
		// all.
		assertEquals(5, ShadowLog.getLogsForTag("CraftARSDK (3.0)").size() + ShadowLog.getLogsForTag("tag").size());
		ShadowLog.clear();
		setAll(false);
		logEveryLevel();
		assertEquals(0, ShadowLog.getLogs().size());
		setAll(true);
		logEveryLevel();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		// All six levels plus the tagged error make 7.
		assertEquals(7, logs.size());
	}
}
