/*
 * The root is computed once, by the first Instance() call, from OFAndroid's data path, so an
 * OFAndroid must have been constructed first; before that, the path would begin with "null".
 */
package com.daltenix;

import cc.midevia.OFAndroid;

/**
 * On-device collections live in folders under collectionsRoot, inside the app data directory.
 * Local media paths of contents ("media/...") resolve under it too.
 */
public class DalteNixOnDeviceCollectionManager {
	private static DalteNixOnDeviceCollectionManager instance = null;

	public final String collectionsRoot;

	private DalteNixOnDeviceCollectionManager() {
		collectionsRoot = OFAndroid.getAppDataDirectory() + "/collections";
	}

	public static synchronized DalteNixOnDeviceCollectionManager Instance() {
		if (instance == null) {
			instance = new DalteNixOnDeviceCollectionManager();
		}
		return instance;
	}
}
