package com.daltenix;

import android.content.Context;
import android.util.AttributeSet;

import cc.midevia.OFGLCameraView;

/**
 * GL camera surface to pass to DalteNixActivity.setCameraView.
 */
public class DalteNixCameraView extends 	OFGLCameraView {

	public DalteNixCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DalteNixCameraView(Context context) {
		super(context);
	}
}
