/*
 * Starts the app once and checks four things: the camera opened a single time, the app and the
 * engine both get preview frames, the SDK registered its modules, and it logged its name.
 */
package com.daltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The SDK starts in an app activity: OF app, camera, frames, modules.
 */
public class AppStartTest extends SdkTestBase {

	@Test
	public void startOpensTheCameraOnceAndBringsFramesToAppAndEngine() {
		App app = startApp();
		assertTrue(app.activityOfApp() != null);
		assertEquals(1, StandInCamera.opened);
		assertTrue(app.calls.contains("preview 640x480"));
		assertTrue(app.calls.contains("camera preview started"));
		// One RGBA frame of 640x480 is 640*480*4 = 1228800 bytes.
		assertEquals(640 * 480 * 4, app.lastFrameLength);
		assertTrue(StandInEngine.framesReceived > 0);
		assertTrue(StandInEngine.events().containsAll(java.util.Arrays.asList("register cloud recognition",
				"register camera", "register tracking", "register renderer", "preview 640x480")));
		assertTrue(CraftARSDK.mCameraOF.ofVideoGrabber != null);
		boolean named = false;
		// Every log line is scanned, because the name line may come anywhere among the start logs.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			named |= item.msg.equals("DalteNix Augmented Reality SDK 5.2");
		}
		assertTrue(named);
	}
}
