/*
 * setup writes the SDK's public name and version code to CLog.
 */
package com.daltenix;

/**
 * Build information of the SDK.
 */
class Build {
	static void setup() {
		CLog.i(ODARConfig.SDK_PUBLIC_NAME + " " + ODARConfig.VERSION_CODE);
	}
}
