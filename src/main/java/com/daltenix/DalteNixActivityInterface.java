package com.daltenix;

import cc.midevia.OFAndroid;

/**
 * Implemented by the SDK's base activities.
 */
public interface DalteNixActivityInterface {
	/** The OF app that the activity created, or null once it has been stopped */
	OFAndroid activityOfApp();
}
