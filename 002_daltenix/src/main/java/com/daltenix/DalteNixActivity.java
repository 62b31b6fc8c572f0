package com.daltenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import cc.midevia.OFActivity;
import cc.midevia.OFAndroid;

/**
 * Abstract base activity that drives the native OFAndroid app through the Android lifecycle. Its
 * static block loads the native libraries when the class is first used.
 */
public abstract class DalteNixActivity extends Activity implements OFActivity, OnTrackingExpired {

	OFAndroid ofApp = null;
	private OrientationListener mOrientationListener;	
	/**
	 * Static, so it outlives an activity instance recreated by rotation. -1 means no display
	 * rotation has been recorded yet.
	 */
	private static int lastOrientation = -1;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // An OFAndroid is built only once per instance. If one already exists, onPostCreate() runs
        // instead of making a new one.
        if(ofApp == null)
        	this.ofApp = new OFAndroid(this);
        else {
        	onPostCreate();
        }
        
        if(mOrientationListener == null) {
        	mOrientationListener = new OrientationListener(getApplicationContext());
        }
        
        // Enabled here and in onResume. Disabled in onPause, finish and onDestroy.
        mOrientationListener.enable();
    }
    
    public void setCameraView(DalteNixCameraView cameraView) {
		// A null view is logged and ignored, so the current GL view stays in place.
		if(cameraView == null) {
			CLog.e("DalteNixActivity: CameraView is null. Make sure you are passing the correct view to setCameraView.");
			return;
		}
		OFAndroid.setGLView(cameraView);
	}
    
    @Override
    public void onResume() {
        super.onResume();
        if(ofApp != null)
        	ofApp.resume();
        mOrientationListener.enable();
    }

    @Override
    public void onPause() {
    	// The native app is paused before the framework pause runs.
    	if(ofApp != null)
        	ofApp.pause();
        super.onPause();
        mOrientationListener.disable();
    }

    @Override
    public void finish() {
    	// finish stops the app and nulls ofApp, so the softStop in onDestroy runs only when finish
    	// was never called.
    	CraftARSDK.setOnTrackingFreeTrialExpiredHandler(null);
    	if(ofApp != null)
        {
        	ofApp.stop();
        	ofApp = null;
        }
        super.finish();
        mOrientationListener.disable();
    }
    
    @Override
    protected void onDestroy() {
    	CraftARSDK.setOnTrackingFreeTrialExpiredHandler(null);
    	super.onDestroy();
        if(ofApp != null)
        {
            ofApp.softStop();
        }
        ofApp = null;
        mOrientationListener.disable();
    }

    /**
     * Back goes through finish so that the native app is stopped.
     */
    public void onBackPressed() {
        finish();
    }
 
    public void onDetachedFromWindow() {
    }

    // Capture Hardware keyboard/softkeyboard key down event.
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The native side sees the key first. The framework gets it only if the key is not
        // consumed.
        if (OFAndroid.keyDown(keyCode, event)) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    // Capture Hardware keyboard/softkeyboard key up event.
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (OFAndroid.keyUp(keyCode, event)) {
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	boolean ret = super.onCreateOptionsMenu(menu);
    	return ret;
    }
    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Call onMenuItemSelected
        if ( OFAndroid.menuItemSelected(item.getItemId()) ){
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //true to show the menu
        //false to hide the menu
        boolean ret = super.onPrepareOptionsMenu(menu);
        return ret;

    }
    
    /*
     * Callbacks
     */
    public void onGLSurfaceCreated() {
    	// Default implementation ignored
    }
    
    public void onLoadPercent(float percent) {
    	// Default implementation ignored
    }
    
    public void onUnpackingResourcesDone() {
    	// Default implementation ignored
    }

	public String getAppDataDirectory() {
		return OFAndroid.getAppDataDirectory();
	}

	@Override
	public void onTrackingFreeTrialExpired() {
		// Ok only logs. The other button opens an email chooser.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Trial expired");
		builder.setMessage("The 90 second free tracking has expired.")
				   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			               CLog.d("OK button clicked");
			           }
			       })
			       .setNegativeButton("Buy tracking SDK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			               CLog.d("Buy tracking sdk button clicked");
			               // ACTION_SENDTO with a mailto URI limits the chooser to email apps.
			               Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
			            		    "mailto", "sales@vendor.example", null));
			            	emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Buy SDK License");
			            	emailIntent.putExtra(Intent.EXTRA_TEXT, "Hi, I've checked your SDK and I'd like buy unlimited use of the Licensed SDK to remove the watermark and scan beyond time limits.");
			            	startActivity(Intent.createChooser(emailIntent, "Send email"));
			           }
			       });
		builder.create();
		builder.show();
	}
	
	private class OrientationListener extends OrientationEventListener {
		/**
		 * Raw sensor degrees. The display rotation is queried only when this reading changes.
		 */
		int lastRotationDegrees = -1;
		
		public OrientationListener(Context context) {
			super(context, SensorManager.SENSOR_DELAY_NORMAL);
		}
		
		public void onOrientationChanged (int orientationDegrees) {
			if (orientationDegrees != lastRotationDegrees) {
				WindowManager wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
				int orientation = wm.getDefaultDisplay().getRotation();
				
				if(orientation != lastOrientation) {
					CraftARSDK.handleInterfaceRotation();

					// if rotating from / to a not portrait orientation (portrait / inverted portrait -> landscape right / left),
					// the current renderer is notified that the activity is being destroyed for the orientation change.
					if(lastOrientation != -1) { // not first startup
						// Rotation values run 0..3. A change in parity means a 90 degree turn: 0
						// to 1 or 3 to 0 is true, while 0 to 2 is false.
						boolean rotated90degrees = ((lastOrientation % 2 == 0) && (orientation % 2 != 0)) || ((lastOrientation % 2 != 0) && (orientation % 2 == 0));
						if(rotated90degrees && CraftARSDK.mContentRenderer != null) {
							CLog.d("DalteNixActivity: Invoking onActivityDestroyedForOrientationChange() (lastOrientation = "  + lastOrientation + ", actual orientation= " + orientation);
							CraftARSDK.mContentRenderer.onActivityDestroyedForOrientationChange();
						}
					}
	            	lastOrientation = orientation;
				}
			}
			lastRotationDegrees = orientationDegrees;
		}
	}
	
	public interface TakeARSceneCallback {
	     public void onARSceneCaptured(Bitmap image);
	}
	
	static {
		System.loadLibrary("track");
		System.loadLibrary("CraftARSDK");
	}
	
	static final int REQUEST_CODE_VIDEO_FULLSCREEN = 1;

	public void onCameraOpenFailed() {
		// There was a problem opening the camera. Prompt the user and close the activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Camera error");
		builder.setMessage("Can't connect to the camera. If you have the flashlight opened, please turn it off. Otherwise, restart the device.")
				   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			               CLog.d("OK button clicked. Finishing the activity...");
			               // Dismissing the camera error always closes the activity.
			               finish();
			           }
			       });
		builder.create();
		builder.show();
	}
	private TakeARSceneCallback mARCaptureCallback = null;
	
	/***
	 * Asynchronously takes an screenshot of the current rendered frame.
	 * Image will be provided by the Callback.
	 * 
	 * @param callback This will be asynchronously received when the captured AR scene is available
	 * 
	 * @return false if the previous takeARSceneCapture() request hasn't finished
	 */
	public boolean takeARSceneCapture(TakeARSceneCallback callback)
	{
		// Only one capture may be pending. Further requests return false until
		// onSceneCapturedCallback clears the field.
		if(mARCaptureCallback != null)
			return false;
		mARCaptureCallback = callback;
		CraftARSDK.takeARSceneCapture();
		return true;
	}
	
	/**
	 * Delivers the captured AR scene to the pending callback and clears it.
	 */
	void onSceneCapturedCallback(Bitmap image)
	{
		mARCaptureCallback.onARSceneCaptured(image);
		// The field is cleared only after delivery, so a capture requested inside the callback is
		// still rejected.
		mARCaptureCallback = null;
	}
	
	public void onCameraPreviewStarted(){
		//called when the preview starts
		CLog.i("Preview started!");
	}
}
