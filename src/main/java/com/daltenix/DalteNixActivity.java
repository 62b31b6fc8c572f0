/*
 * Ties an OFAndroid instance, a shared camera thread and a shared RGBA frame hub to the Android
 * activity lifecycle, and adds display-rotation tracking and asynchronous AR scene capture.
 * onCreate builds the whole pipeline only while ofApp is null and otherwise calls the subclass's
 * onPostCreate; a private consumer relays hub callbacks, posting preview start and camera-open
 * failure to the UI thread and passing raw frames on the hub's own thread. onResume and onPause
 * forward to ofApp and AppEventForwarder and toggle the orientation listener. finish, back press
 * and onDestroy stop ofApp and unsubscribe the consumer from the hub. A static lastOrientation
 * lets a recreated instance compare against the rotation seen before.
 */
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
import cc.midevia.OFCameraActivity;

/** 
 * DalteNixActivity replaces the OFActivity class and creates and manages an instance of the ofApp
 * It introduces also a new callback method: onPostCreate() which is called when the activity is created again while ofApp already exists
 */
public abstract class DalteNixActivity extends Activity implements OFActivity, OFCameraActivity, DalteNixActivityInterface, OnTrackingExpired {
	static final int REQUEST_CODE_VIDEO_FULLSCREEN = 1;
	@Override
	public abstract void onPostCreate();
	
	/**
	 * onCreate takes the full setup path only while this is null; finishInternal and onDestroy set
	 * it back to null, after which onResume and onPause skip it.
	 */
	OFAndroid ofApp = null;
	
		
	/** Add this call to onResume()
	 *
	 */
	@Override
	public void onResume(){
		super.onResume();
		// ofApp is null after finishInternal or onDestroy, so a resume at that point is only
		// logged.
		if (ofApp!=null)
			ofApp.resume();
		else{
			CLog.e("ofApp is null");
		}
		CLog.v("Forwarding resume() from "+this);
		AppEventForwarder.forwardResume();
		// Enabled here and disabled in onPause, so sensor callbacks stop while the activity is in
		// the background.
		mOrientationListener.enable();
	}

	
	/** Add this call to onPause()
	 *
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (ofApp!=null)
			ofApp.pause();
		CLog.v("Forwarding pause() from "+this);
		AppEventForwarder.forwardPause();
		mOrientationListener.disable();
	}

	
	/** Add this call to finish()
	 *
	 */
	@Override
	public void finish() {
	  // Releases ofApp and the frame subscription before the platform finishes the activity.
	  finishInternal();
	  super.finish();
	  mOrientationListener.disable();
	}
	
	private void finishInternal() {
	  	// Clearing the tracking-expired handler keeps onTrackingFreeTrialExpired from being
	  	// invoked on an activity that is going away.
	  	CraftARSDK.setOnTrackingFreeTrialExpiredHandler(null);
	  	if (ofApp!=null){
			ofApp.stop();
			// Nulling makes later calls, including a second finishInternal, skip stop().
			ofApp = null;
			CLog.v("ofApp released!");
		}
		
		// Passing false unsubscribes this activity's consumer from the shared hub; the hub and
		// camera threads themselves are not stopped here.
		VideoCaptureConsumerHub.Instance().requestRGBAFrames(mRGBAVideoCaptureConsumer, false);
		CLog.v("Forwarding finish() from "+this);
		AppEventForwarder.forwardFinish();
	}
	
	@Override
	public void onBackPressed() {
	  // Runs the same release path first; if the default back handling then calls finish(), the
	  // second finishInternal finds ofApp null and skips stop().
	  finishInternal();
	  super.onBackPressed();
	}

	/** Add this call to onCreate() with the mideVia's openGL renderer
	 *
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When ofApp is null the engine, camera thread and frame hub are set up; otherwise only
		// the subclass's onPostCreate runs.
		if (ofApp == null){
			ofApp = new OFAndroid(this);
			Build.setup(); 
			Context context = getApplicationContext();

			// Initialize components
			ImplDalteNixTracking.Instance();
			DalteNixRenderer.Instance();
			UtilsImage.Instance().setContext(context);  

			mRGBAVideoCaptureConsumer = new MyRGBAVideoCaptureConsumer(this);
			
			VideoCaptureConsumerHub videoCaptureConsumerHub = VideoCaptureConsumerHub.Instance();
			// The consumer is registered before the threads are started and wired together below.
			videoCaptureConsumerHub.requestRGBAFrames(mRGBAVideoCaptureConsumer, true);
			
			CameraThread cameraThread = CameraThread.Instance(context);
			// Instance() returns shared objects that may already be running from an earlier
			// activity, so start() is called only when isAlive() is false.
			if (!cameraThread.isAlive()){
				cameraThread.start();
			}

			if (!videoCaptureConsumerHub.isAlive()){
				videoCaptureConsumerHub.start();
			}
		
			// Camera output goes to the hub, which hands RGBA frames to registered consumers such
			// as mRGBAVideoCaptureConsumer.
			cameraThread.setVideoCaptureConsumer(videoCaptureConsumerHub);
			// A camera close is forwarded to onCameraReleased, which does nothing unless a
			// subclass overrides it.
			cameraThread.setOnCameraClosedListener(new CameraThread.OnCameraClosedListener() {
				@Override
				public void onCameraClosed() {
					onCameraReleased();
				}
			});
		}
		else{
			onPostCreate();
		}
		
		// The listener is created once per instance and reused across pause and resume.
		if (mOrientationListener == null){
			mOrientationListener = new OrientationListener(getApplicationContext());
		}
		mOrientationListener.enable();
	}

	//Called on the main thread when the camera preview starts
	public abstract void onPreviewStarted(int width, int height);

	//Override for more interaction
	public void onPreviewFrame(byte [] rgbaFrame){} //Note: this is NOT on the main thread

	public void onCameraReleased(){}
	
	/**
	 * Reached on the UI thread through the consumer's runOnUiThread; pressing OK calls finish(),
	 * which releases ofApp and the frame subscription.
	 */
	public void onCameraOpenFailed() {
		// There was a problem opening the camera. Prompt the user and close the activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Camera error");
		builder.setMessage("Can't connect to the camera. If you have the flashlight opened, please turn it off. Otherwise, restart the device.")
				   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			               CLog.d("OK button clicked. Finishing the activity...");
			               finish();
			           }
			       });
		builder.create();
		builder.show();
	}
	
	private VideoCaptureConsumerHub.RGBAVideoCaptureConsumer mRGBAVideoCaptureConsumer;

	/**
	 * Adapts hub callbacks to this activity: preview start and camera-open failure are posted to
	 * the UI thread, frames are passed on directly, and bufferSize is dropped.
	 */
	private class MyRGBAVideoCaptureConsumer implements VideoCaptureConsumerHub.RGBAVideoCaptureConsumer{
		DalteNixActivity mActivity;

		MyRGBAVideoCaptureConsumer(DalteNixActivity activity){mActivity = activity;}
		
		@Override
		public void onPreviewStarted(final int bufferSize, final int width, final int height) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mActivity.onPreviewStarted(width,height);
				}
			});
		}

		@Override
		public void onCameraOpenFailed(){
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mActivity.onCameraOpenFailed();
				}
			});
		}
		
		@Override
		public void onPreviewRGBAFrame(byte[] RGBAframe) {
			// Runs on the hub's thread, so an onPreviewFrame override must not touch views
			// directly.
			mActivity.onPreviewFrame(RGBAframe);
		}

		@Override
		public void onReadyToSetPreviewDisplay(int width, int height){ }
		
		@Override
		public void onProcessingDone() { }
	}
	
	
	//Handle orientation
	private class OrientationListener extends OrientationEventListener{
		/**
		 * -1 matches no sensor reading, so the first callback always queries the display rotation.
		 */
		int lastRotationDegrees = -1;
		public OrientationListener(Context context){
			super(context,SensorManager.SENSOR_DELAY_NORMAL);
		}
		@Override
		public void onOrientationChanged(int orientationDegrees) {
		    int orientation;
		    // The display rotation is queried only when the raw degrees differ from the previous
		    // callback.
		    if (orientationDegrees != lastRotationDegrees){
			    Context context = getApplicationContext();
			    WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			    // getRotation returns one of the Surface.ROTATION_ constants, 0 to 3 in quarter
			    // turns, so even values and odd values lie 90 degrees apart.
			    orientation = wm.getDefaultDisplay().getRotation();
			    if (orientation != lastOrientation){
				    CraftARSDK.handleInterfaceRotation();
				    DalteNixRenderer renderer = DalteNixRenderer.Instance(); 
				    // -1 means no rotation has been recorded yet in this process, so the first
				    // reading is only stored.
				    if (lastOrientation != -1){
				    	//Switching between portrait and landscape rotations
				    	boolean hasRotated90Degrees = (lastOrientation%2==0 && orientation%2!=0) || (lastOrientation%2!=0 && orientation%2==0);
				    	if (hasRotated90Degrees){
				    		CLog.d("Rotated 90 degrees");
				    		CLog.d("DalteNixActivity: Invoking onActivityDestroyedForOrientationChange() (lastOrientation = "+lastOrientation + ", actual orientation= "+orientation);
				    		renderer.onActivityDestroyedForOrientationChange();
				    	}
				    }
				    lastOrientation = orientation;
			    }
		    }
		    
		    // orientationChanged is called on every sensor callback, whether or not the rotation
		    // changed.
		    DalteNixRenderer renderer = DalteNixRenderer.Instance(); 
		    renderer.orientationChanged();
			lastRotationDegrees = orientationDegrees;
		}
	}
	private OrientationListener mOrientationListener;
	
	
	/**
	 * Static, so it outlives an activity instance and a recreated activity compares against the
	 * rotation the previous one saw.
	 */
	private static int lastOrientation  = -1;
	
	@Override
	public OFAndroid activityOfApp() {
		return ofApp;
	}
	

	@Override
	public void onGLSurfaceCreated() {
		
	}

	@Override
	public void onLoadPercent(float percent) {
		
	}

	@Override
	public void onUnpackingResourcesDone() {
		
	}

    /**
     * A null view is logged and ignored, leaving the GL view set earlier in place.
     */
    public void setCameraView(DalteNixCameraView cameraView) {
		if(cameraView == null) {
			CLog.e("DalteNixActivity: CameraView is null. Make sure you are passing the correct view to setCameraView.");
			return;
		}
		OFAndroid.setGLView(cameraView);
	}

    @Override
    protected void onDestroy() {
    	CraftARSDK.setOnTrackingFreeTrialExpiredHandler(null);
    	super.onDestroy();
        if(ofApp != null)
        {
            // onDestroy uses softStop, while finishInternal uses stop.
            ofApp.softStop();
        }
        ofApp = null;
        mOrientationListener.disable();
        // A destroy without finish (such as a recreation) leaves the frames as well.
        VideoCaptureConsumerHub.Instance().requestRGBAFrames(mRGBAVideoCaptureConsumer, false);
    }

    public void onDetachedFromWindow() {
    }

    // Capture Hardware keyboard/softkeyboard key down event.
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key events go to OFAndroid first; true means it handled them and the platform default is
        // skipped.
        if (OFAndroid.keyDown(keyCode, event)) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    // Capture Hardware keyboard/softkeyboard key up event.
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Same pattern as onKeyDown: OFAndroid gets the event first.
        if (OFAndroid.keyUp(keyCode, event)) {
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	return super.onCreateOptionsMenu(menu);
    }
    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Call onMenuItemSelected
        if ( OFAndroid.menuItemSelected(item.getItemId()) ){
            // OFAndroid handled the item, so the platform handler is not called.
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //true to show the menu
        //false to hide the menu
        return super.onPrepareOptionsMenu(menu);

    }

	public String getAppDataDirectory() {
		return OFAndroid.getAppDataDirectory();
	}

	@Override
	public void onTrackingFreeTrialExpired() {
		// OK only logs; the negative button opens an email chooser prefilled with a subject and
		// body.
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
			               // ACTION_SENDTO with a mailto Uri limits the chooser to apps that
			               // handle email.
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

	public interface TakeARSceneCallback {
	     public void onARSceneCaptured(Bitmap image);
	}
	
	static {
		// Both native libraries load when the class is initialised, before any instance is
		// created.
		System.loadLibrary("track");
		System.loadLibrary("CraftARSDK");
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
		// Only one capture may be pending: a non-null callback means the previous result has not
		// yet been delivered through onSceneCapturedCallback.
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
		// Delivering and then clearing the callback lets takeARSceneCapture accept a new request.
		mARCaptureCallback.onARSceneCaptured(image);
		mARCaptureCallback = null;
	}
	
	public void onCameraPreviewStarted(){
		//called when the preview starts
		CLog.i("Preview started!");
	}
}
