/*
 * Binds an OFAndroid instance, the shared camera thread and the RGBA frame hub to an
 * AppCompatActivity's lifecycle. onCreate builds the pipeline only while ofApp is null, otherwise
 * it calls onPostCreate, and it enables a listener that notifies the renderer of display rotation.
 * A private consumer posts preview start and camera-open failure to the UI thread and passes
 * frames on the hub's thread to onPreviewFrame. finish and back press stop ofApp and unsubscribe
 * from the hub; onDestroy disables the orientation listener and unsubscribes.
 */
package com.daltenix;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import cc.midevia.OFActivity;
import cc.midevia.OFAndroid;
import cc.midevia.OFCameraActivity;

/** 
 * DalteNixActivityCompat replaces the OFActivity class and creates and manages an instance of the ofApp
 * It introduces also a new callback method: onPostCreate() which is called when the activity is created again while ofApp already exists
 */
public abstract class DalteNixActivityCompat extends AppCompatActivity implements OFActivity, OFCameraActivity, DalteNixActivityInterface{
	static final int REQUEST_CODE_VIDEO_FULLSCREEN = 1;
	@Override
	public abstract void onPostCreate();
	
	/**
	 * Non-null from onCreate until finishInternal; its null state picks full setup or onPostCreate
	 * in onCreate.
	 */
	OFAndroid ofApp = null;
	
		
	/** Add this call to onResume()
	 *
	 */
	@Override
	public void onResume(){
		super.onResume();
		// ofApp is null after finishInternal, so a resume then is only logged.
		if (ofApp!=null)
			ofApp.resume();
		else{
			CLog.e("ofApp is null");
		}
		CLog.v("Forwarding resume() from "+this);
		AppEventForwarder.forwardResume();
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
	}

	
	/** Add this call to finish()
	 *
	 */
	@Override
	public void finish() {
	  // Releases ofApp and the frame subscription before the platform finishes the activity.
	  finishInternal();
	  super.finish();
	}
	
	private void finishInternal() {
	  	if (ofApp!=null){
			ofApp.stop();
			// Nulling makes a repeated finishInternal skip stop().
			ofApp = null;
			CLog.v("ofApp released!");
		}
		
		// false unsubscribes this activity's consumer; the hub thread is not stopped here.
		VideoCaptureConsumerHub.Instance().requestRGBAFrames(mRGBAVideoCaptureConsumer, false);
		CLog.v("Forwarding finish() from "+this);
		AppEventForwarder.forwardFinish();
	}
	
	@Override
	public void onBackPressed() {
	  // If the default back handling then calls finish(), the second finishInternal finds ofApp
	  // null and skips stop().
	  finishInternal();
	  super.onBackPressed();
	}

	/** Add this call to onCreate() with the mideVia's openGL renderer
	 *
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Builds the engine, camera thread and hub wiring only on the first creation for this
		// instance; otherwise onPostCreate runs.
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
			videoCaptureConsumerHub.requestRGBAFrames(mRGBAVideoCaptureConsumer, true);
			
			CameraThread cameraThread = CameraThread.Instance(context);
			// These are shared instances that may already be running, so start() is called only
			// when isAlive() is false.
			if (!cameraThread.isAlive()){
				cameraThread.start();
			}

			if (!videoCaptureConsumerHub.isAlive()){
				videoCaptureConsumerHub.start();
			}
		
			cameraThread.setVideoCaptureConsumer(videoCaptureConsumerHub);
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
		
		// Enabled here, and disabled only in onDestroy.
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
	
	//Override to manage behavior
	public abstract void onCameraOpenFailed();
	
	private VideoCaptureConsumerHub.RGBAVideoCaptureConsumer mRGBAVideoCaptureConsumer;

	/**
	 * Posts preview start and camera-open failure to the UI thread; frames go to onPreviewFrame on
	 * the hub's thread, and bufferSize is dropped.
	 */
	private class MyRGBAVideoCaptureConsumer implements VideoCaptureConsumerHub.RGBAVideoCaptureConsumer{
		DalteNixActivityCompat mActivity;

		MyRGBAVideoCaptureConsumer(DalteNixActivityCompat activity){mActivity = activity;}
		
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
			// Runs on the hub's thread, so overrides must not touch views directly.
			mActivity.onPreviewFrame(RGBAframe);
		}

		@Override
		public void onReadyToSetPreviewDisplay(int width, int height){ }
		
		@Override
		public void onProcessingDone() { }
	}
	
	
	//Handle orientation
	private class OrientationListener extends OrientationEventListener{
		int lastRotationDegrees = -1;
		public OrientationListener(Context context){
			super(context,SensorManager.SENSOR_DELAY_NORMAL);
		}
		@Override
		public void onOrientationChanged(int orientationDegrees) {
		    int orientation;
		    // The display rotation is queried only when the raw sensor degrees change.
		    if (orientationDegrees != lastRotationDegrees){
			    Context context = getApplicationContext();
			    WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			    orientation = wm.getDefaultDisplay().getRotation();
			    if (orientation != lastOrientation){
				    DalteNixRenderer renderer = DalteNixRenderer.Instance(); 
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
		    
		    // orientationChanged runs on every sensor callback, changed rotation or not.
		    DalteNixRenderer renderer = DalteNixRenderer.Instance(); 
		    renderer.orientationChanged();
			lastRotationDegrees = orientationDegrees;
		}
	}
	private OrientationListener mOrientationListener;
	
	
	/**
	 * Static, so a recreated activity compares against the rotation the previous instance saw; -1
	 * means none recorded yet.
	 */
	private static int lastOrientation  = -1;
	
	/**
	 * Unregisters the orientation listener and this activity's consumer, which a destroy without
	 * finish (such as a recreation) would otherwise leave in place.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mOrientationListener.disable();
		VideoCaptureConsumerHub.Instance().requestRGBAFrames(mRGBAVideoCaptureConsumer, false);
	}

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
}
