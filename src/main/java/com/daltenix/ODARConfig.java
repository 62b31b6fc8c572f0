/*
 * Holds the SDK's version strings, major version number and display names.
 */
package com.daltenix;

class ODARConfig {
	static final String VERSION_CODE = "5.2";
	static final int VERSION_MAJOR_CODE = 5;
	
	static final String SDK_CODENAME = "ARSDK";
	static final String SDK_PUBLIC_NAME = "DalteNix Augmented Reality SDK";
}
