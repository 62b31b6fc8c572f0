/*
 * The order of autoFocusModes is the preference order, so reordering it changes which mode a
 * camera that supports several of them gets.
 */
package com.daltenix;

import android.hardware.Camera;

/**
 * Camera settings: the focus modes to use, most wanted first. The first one that the camera
 * supports is chosen.
 */
class ConfCamera {
	static final String[] autoFocusModes = {
		Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
		Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
		Camera.Parameters.FOCUS_MODE_AUTO,
		Camera.Parameters.FOCUS_MODE_MACRO
	};
}
