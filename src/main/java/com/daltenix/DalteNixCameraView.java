/*
 * GL camera view that registers itself as OFAndroid's GL view and acts as its own touch and click
 * listener, forwarding each event first to the OF gesture listener and then to a listener set by
 * the app. The overridden setters store app listeners instead of replacing this view's own. A DOWN
 * followed by an UP triggers performClick, which reaches onClick and both click listeners.
 */
package com.daltenix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cc.midevia.OFAndroid;
import cc.midevia.OFGLCameraView;
import cc.midevia.OFGestureListener;

public class DalteNixCameraView extends OFGLCameraView implements View.OnTouchListener, View.OnClickListener {

	OnTouchListener mOFTouchListener;
	OnClickListener mOFClickListener;
	
	OnTouchListener mUserTouchListener;
	OnClickListener mUserClickListener;

	boolean mTouchDown;

	/**
	 Constructor meant to be called from code.
	 @param cx Context in which you want to use this class
	 */
	public DalteNixCameraView(Context cx){
		super(cx);
		setup();
	}

	/**
	 Constructor meant to be called from a layout file.
	 @param cx Context in which you want to use this class
	 @param attrs XML attributes from the layout
	 */
	public DalteNixCameraView(Context cx, AttributeSet attrs){
		super(cx, attrs);
		setup();
	}

	private void setup() {
		// In a layout editor preview the view skips GL registration and listener wiring.
		if (isInEditMode()) return;

		mTouchDown = false;
		OFAndroid.setGLView(this);
		// Calls the super setters, because the overrides below only store app listeners.
		super.setOnClickListener(this);
		super.setOnTouchListener(this);
	}


	@Override
	public void disableOFTouchEvents() {
		super.disableOFTouchEvents();
		mOFClickListener = null;
		mOFTouchListener = null;
	}

    	@Override
    	public void enableTouchEvents(OFGestureListener l) {
    		super.enableTouchEvents(l);
    		mOFClickListener = l;
    		mOFTouchListener = l.touchListener;
    	}

    	@Override
    	public void setOnClickListener(OnClickListener l){
    		// Stored, not installed, so this view stays the registered listener and forwards to l.
    		mUserClickListener=l;
    	}

    	@Override
    	public void setOnTouchListener(OnTouchListener l){
    		mUserTouchListener=l;
    	}

    	@Override
        	public boolean performClick() {
	        	return super.performClick();
        	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		CLog.d("onTouch in " + v);
		boolean consumed = false;
		if (event!=null){
			int actionId = event.getAction();
			switch (actionId) {
			case MotionEvent.ACTION_UP:
				// A click fires only if this view saw the DOWN; an UP without a DOWN is not
				// treated as a click.
				if(mTouchDown){
					consumed = true;
					mTouchDown = false;
					performClick();
				}
				break;
			case MotionEvent.ACTION_DOWN:
				mTouchDown = true;
				consumed = true;
				break;
			default:
				break;
			}
		}

		if (mOFTouchListener!=null){
			CLog.d("Sending touch event to OF");
			// Every event also goes to the OF and app listeners, and consumed is true if this view
			// or any of them handled it.
			if (mOFTouchListener.onTouch(v, event))
				consumed = true;
		}
		if (mUserTouchListener!=null){
			if (mUserTouchListener.onTouch(v, event))
				 consumed = true;
		}
		return consumed;
	}

	@Override
	public void onClick(View v) {

		if (mOFClickListener!=null){
			mOFClickListener.onClick(v); 
		}
		if (mUserClickListener!=null)
			mUserClickListener.onClick(v);
	}

}
