/*
 * Drives the android.hardware.Camera preview on its own looper thread. The public methods post
 * their work to mHandler, so those camera calls run on this thread in posting order.
 * startCaptureInternal opens the camera, negotiates preview size, NV21 format and fps, and queues
 * one reusable buffer. Each preview frame goes to the CameraEventHandler and the buffer is then
 * handed back to the camera. Fields such as mCapturing, the remembered size and texture, the user
 * parameter task and the periodic autofocus task are shared by these handler methods, which lets a
 * restart re-apply them. start must run first, since it creates mHandler.
 */
package cc.midevia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.OrientationEventListener;

import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")
public class OFAndroidCameraThread extends HandlerThread implements PreviewCallback{
	/**
	 * Non-null only between a successful open in startCaptureInternal and the release in
	 * stopCaptureInternal.
	 */
	private Camera mCamera;
	private CameraEventHandler mEventsHandler;
	
	/**
	 * Guarded by this object's monitor; true from a stopCapturing call until its posted stop has
	 * finished.
	 */
	private boolean mIsStopping;
	/**
	 * Null until start runs, so every posting method fails if called earlier.
	 */
	Handler mHandler = null;
	private int mTexID;
	private SurfaceTexture mSurfaceTexture;
	/**
	 * Set only by the first start, so later startCapturing sizes are ignored:
	 * startCapturing(640,480) followed by startCapturing(1280,720) still asks for 640x480.
	 */
	private int mLastWidth = 0, mLastHeight = 0;
	
	private boolean mCapturing;
	private AutoFocusPeriodicTask mAutoFocusPeriodicTask;
	/**
	 * Stored on the caller's thread, so it survives stops and is re-applied by every later start.
	 */
	private CameraParamsTask mUserPresetParamsTask;
	private byte[] buffer;
	/**
	 * Autofocus retry counter, reset to 0 on each successful start.
	 */
	private int countFocusing;
	private int defaultFrameOrientation = 0;
	
	OFAndroidCameraThread(CameraEventHandler eventshandler) {
		super("OFAndroidCameraThread");
		this.mEventsHandler = eventshandler;
		this.mCapturing = false;
	}
	
	/**
	 * getLooper blocks until the thread's looper exists, so mHandler is bound to this thread once
	 * start returns.
	 */
	@Override
	public void start() {
		super.start();
		setPriority(MAX_PRIORITY);
		mHandler  = new Handler(getLooper());
	}
	
	public void startCapturing(final int width, final int height, final int textureId){
		try {
			// stopCaptureInternal clears the whole handler queue, so a start posted before the
			// stop ran would be dropped. Waiting here keeps the start behind the stop. The flag is
			// read under the lock that the stop clears it under, so its notify cannot be missed. On
			// interrupt the start is posted anyway.
			synchronized (this) {
				while(mIsStopping){
					this.wait();
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Posting to an already capturing thread has no effect, because startCaptureInternal
		// returns at once when mCapturing is set.
		mHandler.post( new Runnable() {
			public void run() {
				startCaptureInternal(width, height, textureId);
			}
		});
	}
	
	public void stopCapturing(){
		synchronized (this) {
			// Set before posting, so a startCapturing called after this returns waits until the
			// stop has actually run.
			mIsStopping = true;
		}
		mHandler.post( new Runnable() {
			public void run() {
				stopCaptureInternal();
				synchronized (OFAndroidCameraThread.this) {
					mIsStopping = false;
					OFAndroidCameraThread.this.notifyAll();
				}
			}
		});
	}
	
	/**
	 * mLastWidth, mLastHeight and mTexID are read when the runnable runs, before
	 * startCaptureInternal resets mTexID through setTextureInternal(0), so the previous texture is
	 * restored. Running stop and start in one runnable keeps the stop's queue clearing from
	 * dropping the start.
	 */
	public void restartCapture(){
		mHandler.post(  new Runnable() {
			public void run() {
				stopCaptureInternal();
				startCaptureInternal(mLastWidth, mLastHeight, mTexID);
			}
		});
	}
	
	public void setTexture(final int texId){
		mHandler.post(  new Runnable() {
			public void run() {
				setTextureInternal(texId);
			}
		});
	}
	
	public void takePicture(final CameraPictureCallback callback){
		mHandler.post(  new Runnable() {
			public void run() {
				takePictureInternal(callback);
			}
		});
	}
	
	public void setAutoFocus(final boolean autofocus, final int focusPeriodMS){
		mHandler.post( new Runnable() {
			public void run() {
				setAutofocusInternal( autofocus, focusPeriodMS);
			}
		});
	}
	
	public void triggerFocus(){
		mHandler.post( new Runnable() {
			public void run() {
				triggerFocusInternal();
			}
		});
	}
	
	public interface CameraParamsTask {
		public void updateCameraParams(Parameters params);
	}
	
	/**
	 * If capture is not running, the posted update only logs, but the stored task is still applied
	 * at the next start.
	 */
	public void updateCameraParams(final CameraParamsTask task){
		mUserPresetParamsTask = task;
		mHandler.post( new Runnable() {
			public void run() {
				updateCameraParamsInternal(task);
			}
		});
	}
	
	
	
	/////////////////////////////////////////////////////////////////////////
	//************************* Handler Methods ***************************//
	/////////////////////////////////////////////////////////////////////////
	
	
	@SuppressLint("NewApi")
	private void startCaptureInternal(final int width, final int height, final int textureId){
		// A second start while capturing is a no-op; stop first to change size or texture.
		if( mCapturing ) return;

		Log.i("OFCameraThread","camera.open()");
		try 
		{
			mCamera = Camera.open();
		} catch(Exception e){
			mCamera = null;
			e.printStackTrace();
		}

		// Failure is reported on the UI thread: an OFCameraActivity gets onCameraOpenFailed, any
		// other activity only logs.
		if(mCamera==null){
			final Activity activity = OFAndroid.getActivity();
			if(activity!=null){
				activity.runOnUiThread( new Runnable() {
					public void run() {
						if( activity instanceof OFCameraActivity){
							((OFCameraActivity) activity).onCameraOpenFailed();
						}
						else{
							Log.e("OFCameraThread", "camera.open() failed!");
						}
					}
				});
			}
			return;
			
		}

		// Passes the guard in setTextureInternal because the id is 0, detaching any preview
		// texture before the camera is configured.
		setTextureInternal(0);

		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(0, cameraInfo);
		defaultFrameOrientation = cameraInfo.orientation;

		Camera.Parameters config = mCamera.getParameters();
		Log.i("OFCameraThread","Grabber supported sizes");
		for (Camera.Size s : config.getSupportedPreviewSizes()){
			Log.i("OFCameraThread",s.width + " " + s.height );	
		}
		Log.i("OFCameraThread","Grabber supported formats");
		for (Integer f : config.getSupportedPreviewFormats()){
			Log.i("OFCameraThread",f.toString());
		}

		// remember the requested size only once
		if(mLastWidth == 0 && mLastHeight == 0) {
			mLastWidth = width;
			mLastHeight = height;
		}

		Log.i("OFCameraThread","Grabber default format: " + config.getPreviewFormat() );
		Log.i("OFCameraThread","Grabber default preview size: " + config.getPreviewSize().width +","+ config.getPreviewSize().height );

		// Worked example: with a request of 640x480 on the first start, this asks for 640x480 on
		// every later start as well.
		config.setPreviewSize(mLastWidth, mLastHeight);

		//nv12 maybe in future for now nv21
		config.setPreviewFormat(ImageFormat.NV21);

		try { 
			mCamera.setParameters(config); 
		} catch( Exception e){
			Log.e("OFCameraThread","couldn init camera",e); 
		}

		// The parameters are re-read because the driver may keep another preview size; cw and ch
		// are the sizes used for the buffer and reported to the handler.
		config = mCamera.getParameters();

		int cw,ch;
		cw = config.getPreviewSize().width;
		ch = config.getPreviewSize().height;

		if( cw != mLastWidth || ch != mLastHeight ){
			Log.w("OFCameraThread","camera size different than asked for, resizing (this can slow the app)");
		}

		// FPS range selection is skipped on this model
		if(! Build.MODEL.equals("SM-G350")) {

			// First try to lock the preview at the highest supported fps.
			// If that fails, fall back to the range with the highest minimum.

			config = mCamera.getParameters();
			List<int[]> fpsRanges = config.getSupportedPreviewFpsRange();
			// Example ranges [15000,24000], [15000,30000], [7000,30000]: the first sets min 15000;
			// the second ties that min with a higher max and is chosen; the third has a lower min.
			// maxFPS ends at 30000, so [30000,30000] is tried first and [15000,30000] is the
			// fallback.
			int chosenHighest = 0;
			int highestMinFps = 0;
			int maxFPS = 0;
			for(int i=0; i<fpsRanges.size(); i++) {
				Log.i("OFCameraThread","fps range: " + fpsRanges.get(i)[0] + " - " + fpsRanges.get(i)[1]);
				// As a starting case, we choose the range that has the highest min.
				// If that highest min is shared with another range (as in an unlocked range [15,30])
				//    Choose the range with the highest max as well.
				if (highestMinFps < fpsRanges.get(i)[0]) {
					chosenHighest = i;
					highestMinFps = fpsRanges.get(i)[0];
				}
				if (highestMinFps == fpsRanges.get(i)[0] && fpsRanges.get(i)[1] > fpsRanges.get(chosenHighest)[1]) {
					chosenHighest = i;
				}
				if( maxFPS < fpsRanges.get(i)[1]){
					maxFPS = fpsRanges.get(i)[1];
				}
			}
			Log.i("OFCameraThread","Chose highest  fps: " + maxFPS + " - " + maxFPS);
			// A fixed range of max to max is requested first; a driver that rejects it makes
			// setParameters throw, which selects the fallback.
			config.setPreviewFpsRange(maxFPS, maxFPS);
			try {mCamera.setParameters(config);}
			catch( Exception e){
				Log.w("OFCameraThread","Failed trying to enforce max, nice try. Trying with actual range");
				
				Log.i("OFCameraThread","Chose highest min fps range: " + fpsRanges.get(chosenHighest)[0] + " - " + fpsRanges.get(chosenHighest)[1]);
				config.setPreviewFpsRange(fpsRanges.get(chosenHighest)[0],fpsRanges.get(chosenHighest)[1]);
				try {mCamera.setParameters(config);}
				catch( Exception e2){Log.e("OFCameraThread","couldn init camera",e2); }
			}
			
		}

		config = mCamera.getParameters();

		try {
			// recording hint is only available from API 14
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				config.setRecordingHint(true);
				mCamera.setParameters(config);
			}
		} catch( Exception e){
			Log.e("OFCameraThread","couldn init camera",e); 
		}

		Log.i("OFCameraThread","camera settings: " + cw + "x" + ch );

		// allocate space for frame
		int bpp = ImageFormat.getBitsPerPixel(config.getPreviewFormat());
		// NV21 has 12 bits per pixel, so a 640x480 preview needs 640*480*12/8 = 460800 bytes.
		int bufferSize = cw*ch*bpp / 8;

		// The buffer from a previous capture is kept when the new frame size matches, avoiding a
		// reallocation on restart.
		if (buffer == null || bufferSize != buffer.length) {
			buffer = new byte[bufferSize];
		}

		try{
			mCamera.startPreview();
		} catch( Exception e ){
			Log.e("OFCameraThread","error starting preview", e);
		}

		try {
			Log.i("OFCameraThread","setting camera callback with buffer");
			// Only this one buffer is queued, so the camera fills a frame only after
			// onPreviewFrame has handed the buffer back.
			mCamera.addCallbackBuffer(buffer);
			mCamera.setPreviewCallbackWithBuffer(this);
		} catch( SecurityException e ){
			Log.e("OFCameraThread", "security exception, check permissions in your AndroidManifest to acces to the camera", e);
		} catch( Exception e ){
			Log.e("OFCameraThread","error adding callback", e);
		}      

		// mCapturing is set first so that setTextureInternal accepts the non-zero texture id.
		mCapturing = true;
		countFocusing = 0;
		setTextureInternal(textureId);

		// Posted rather than called, so the user's parameters are applied after this start has
		// completed.
		if( mUserPresetParamsTask != null ){
			mHandler.post( new Runnable() {
				public void run() {
					updateCameraParamsInternal(mUserPresetParamsTask);
				}
			});
		}

		Log.v("OFCameraThread", "Recover autofocus task: "+ mAutoFocusPeriodicTask);
		// stopCaptureInternal clears pending posts but keeps the task object, so periodic focusing
		// resumes here.
		if( mAutoFocusPeriodicTask != null ){
			mHandler.post( mAutoFocusPeriodicTask );
		}

		mEventsHandler.onPreviewStarted(bufferSize,cw,ch, defaultFrameOrientation);

		Log.i("OFCameraThread","init finalized!");
		triggerFocus();
	}

	@SuppressLint("NewApi")
	private void stopCaptureInternal(){
		// Stopping without a running capture is a no-op, which also protects the null mCamera from
		// use.
		if (!mCapturing){
			return;
		}
		mCamera.stopPreview();
		try {
			mCamera.cancelAutoFocus();
		} catch( Exception e ){
			Log.w("OFCameraThread","Autofocus could not be cancelled");
		} 
		// The frame callback is detached before release so no frame reaches the handler
		// afterwards.
		mCamera.setPreviewCallbackWithBuffer(null);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mCamera.setPreviewTexture(null);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		mCamera.release();
		//TODO check see if this is needed
		mHandler.removeCallbacksAndMessages(null);
		mCamera = null;
		mCapturing = false;
		Log.i("OFCameraThread","Camera Stopped");
	}

	@SuppressLint("NewApi")
	private void setTextureInternal(final int texID){
		// A non-zero texture needs a running capture; id 0 is always let through and detaches the
		// preview texture.
		if (!mCapturing && texID != 0 ){
			Log.w("OFCameraThread","Setting texture without capture running, ignored.");
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				Log.w("OFCameraThread","setText: " + texID);
				mTexID = texID;
				mSurfaceTexture = null;
				if( texID != 0 ){
					mSurfaceTexture = new SurfaceTexture(texID);
				}
				mCamera.setPreviewTexture(mSurfaceTexture);

			} catch (Exception e1) {
				Log.e("OFCameraThread","Error initializing gl surface",e1);
			}
		} else{
			Log.w("OFCameraThread","Camera only supported starting on HONEYCOMB (Android 3.0) API level 11");
		}	
	}

	@SuppressLint("NewApi")
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The same array is handed back to the camera and refilled, so the handler must be done
		// with data before it returns.
		mEventsHandler.onPreviewFrame(data);
		mCamera.addCallbackBuffer(data);
	}
	
	/**
	 * onPreviewStarted fires once per successful start, with the buffer size, the actual preview
	 * width and height, and the orientation read from camera 0.
	 */
	public interface CameraEventHandler {
		public void onPreviewStarted(int buffersize, int cw, int ch, int defaultFrameOrientation);
		public void onPreviewFrame(byte[] data);
	}

	public interface CameraPictureCallback {
		public void onPictureTaken(byte[] data, int cw, int ch, int pictureFormat);
	}
	
	protected void takePictureInternal(final CameraPictureCallback callback) {
		// The picture ends the capture: startCapturing must be called again afterwards. Without a
		// running capture, or while another picture is taken, the callback gets no data.
		if( !mCapturing ){
			Log.w("OFCameraThread", "Camera picture can only be taken when capture is running.");
			callback.onPictureTaken(null, 0, 0, ImageFormat.UNKNOWN);
			return;
		}
		try {
			// Only the third (JPEG) callback is given; the shutter and raw callbacks are null.
			mCamera.takePicture(null, null, new Camera.PictureCallback(){

				public void onPictureTaken(byte[] data, Camera camera) {
					Log.e("OFCameraThread","Picture taken callback!");
					// Size and format are read before stopCaptureInternal releases the camera,
					// after which its parameters are unavailable.
					Size s = camera.getParameters().getPictureSize();

					int pictureFormat = camera.getParameters().getPictureFormat();

					stopCaptureInternal();
					callback.onPictureTaken(data, s.width, s.height, pictureFormat);
				}
			});
		} catch( Exception e ){
			Log.e("OFCameraThread", "Error taking picture", e);
			callback.onPictureTaken(null, 0, 0, ImageFormat.UNKNOWN);
		}
	}
	private class OrientationListener 	extends OrientationEventListener {
		private int mOrientation = ORIENTATION_UNKNOWN;
		public OrientationListener(Context context) {
			super(context, SensorManager.SENSOR_DELAY_NORMAL);
		}
		@Override
		public void onOrientationChanged(int orientation) {
			// Unknown readings, such as when the device lies flat, leave the camera rotation
			// unchanged.
			if (orientation == ORIENTATION_UNKNOWN){
				return;
			}
			try {
				Log.v("OFCameraThread", "Setting orientation! orientation: "+orientation);
				mOrientation  = orientation;
				// Posted so that the camera is touched only on the camera thread; mOrientation is
				// shared with the posted task.
				mHandler.post( mOrientationListenerTask );
			} catch(Exception e){
			}
		}
		private Runnable mOrientationListenerTask = new Runnable() {
			public void run() {
				Camera.Parameters config = mCamera.getParameters();
				// round to the nearest multiple of 90 degrees
				int rotation = ((mOrientation+45)/90*90)%360;
				// Examples of the rounding: 100 gives (145/90)*90 = 90; 350 gives 395/90*90 = 360,
				// and %360 makes it 0.
				config.setRotation(rotation);  
				mCamera.setParameters(config);
			}
		};
	};
	
	/**
	 * The task edits parameters fetched from the live camera; values the driver rejects are logged
	 * and the previous settings stay.
	 */
	private void updateCameraParamsInternal(CameraParamsTask task){
		if( !mCapturing ){
			Log.e("OFCameraThread", "Camera params can only be set when capture is running.");
			return;
		}

		Camera.Parameters params = mCamera.getParameters();
		task.updateCameraParams( params );
		try {
			mCamera.setParameters( params );
		}catch(Exception e){ 
			Log.e("OFCameraThread","Could not set params: "+e);
			e.printStackTrace();
		}
	}


	protected void triggerFocusInternal() {
		if( !mCapturing ){
			Log.w("OFCameraThread", "Camera focus can only be triggered when capture is running.");
			return;
		}

		if( !OFAndroid.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS) ){
			Log.e("OFCameraThread", "Error triggering focus, feature not supported on this device");
			return;
		}

		try {
			Parameters params = mCamera.getParameters();
			String currentFocusMode = params.getFocusMode();
			// temporarily switch to auto mode to trigger the focus
			if(!Parameters.FOCUS_MODE_AUTO.equals(currentFocusMode) ){
				params.setFocusMode(Parameters.FOCUS_MODE_AUTO);
				mCamera.setParameters(params);
				// autoFocus is asynchronous, so the previous mode is restored immediately after
				// the focus is started, not after it completes.
				mCamera.autoFocus(autoFocusCB);
				params.setFocusMode(currentFocusMode); // Restore focus
				mCamera.setParameters(params);
			}
			else{
				mCamera.autoFocus(autoFocusCB);
			}
		} catch( Exception e ){
			Log.e("OFCameraThread", "Error triggering focus" + e.getLocalizedMessage());
			e.printStackTrace();
		}
	} 


	/**
	 * Re-posts itself every mFocusPeriodMS until capture stops or the task is removed from the
	 * handler.
	 */
	private class AutoFocusPeriodicTask implements Runnable {
		private long mFocusPeriodMS;
		public AutoFocusPeriodicTask(int focusPeriodMS) {
			this.mFocusPeriodMS = focusPeriodMS;
		}
		public void run() {
			if( !mCapturing ) {
				Log.i("OFCameraThread", "Capture finished, not focusing anymore");
				return;
			}

			Log.v("OFCameraThread", "AutoFocusPeriodicTask(): focus!");
			mCamera.autoFocus(autoFocusCB);
			mHandler.postDelayed( this, mFocusPeriodMS );
		}			
	}	

	/**
	 * One callback instance is shared by the single, periodic and triggered focus requests.
	 */
	private AutoFocusCB autoFocusCB = new AutoFocusCB();

	private class AutoFocusCB implements AutoFocusCallback {
		@SuppressLint("NewApi")
		public void onAutoFocus(boolean success, Camera camera) {

			// briefly lock and then unlock the auto exposure
			Parameters params = camera.getParameters();
			// Toggling the lock on and off makes auto exposure settle on the newly focused scene.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && params.isAutoExposureLockSupported()){
				params.setAutoExposureLock(true);
				camera.setParameters(params);
				params = camera.getParameters();
				params.setAutoExposureLock(false);
				camera.setParameters(params);
			}
			Log.v("OFCameraThread", "focused!");
		}
	}	

	private void setAutofocusInternal(    boolean autofocus, int focusPeriodMS) {
		Log.v("OFCameraThread", "setAutofocusInternal(): autofocus:"+autofocus+" period: "+focusPeriodMS);
		// Ignored unless capturing; the periodic task is still picked up by the next start if it
		// already exists.
		if( mCapturing ){
			try{

				if( autofocus ){

					Parameters params = mCamera.getParameters();
					String currentfocusMode = params.getFocusMode();
					Log.v("OFCameraThread", "setAutofocusInternal(): current Mode:"+currentfocusMode);

					// Example: period 2000 in auto or macro mode starts periodic focusing; period
					// 2000 in a continuous mode, or any mode with period 0, focuses once.
					if( focusPeriodMS == 0 || (!currentfocusMode.equals(Parameters.FOCUS_MODE_MACRO) && 
							!currentfocusMode.equals(Parameters.FOCUS_MODE_AUTO))){
						// no period or mode is neither auto nor macro: focus once, retrying on failure
						try{
							mCamera.autoFocus(autoFocusCB);
						}catch(Exception e){
							// At most 3 retries per start, 1 second apart; each retry posts again
							// through setAutoFocus.
							countFocusing++;
							if(countFocusing<=3){
								Log.i("OFCameraThread", "couldn't activate autofocus, retry in 1 second");
								mHandler.postDelayed( new Runnable() {
									public void run() {
										setAutoFocus(autofocus, focusPeriodMS);
									}
								}, 1000);
							}
						}
					}else{
						// Any previous periodic task is removed first so that only one focusing
						// loop runs.
						if( mAutoFocusPeriodicTask != null )
							mHandler.removeCallbacks(mAutoFocusPeriodicTask);
						mAutoFocusPeriodicTask	 = new AutoFocusPeriodicTask(focusPeriodMS);
						mHandler.post(mAutoFocusPeriodicTask);
					}

				}else{
					Log.v("OFCameraThread", "setAutofocusInternal(): have task:"+mAutoFocusPeriodicTask);
					// Without a periodic task, the focus in progress is cancelled; otherwise only
					// the loop is stopped and an in-flight focus completes.
					if( mAutoFocusPeriodicTask == null ){
						mCamera.cancelAutoFocus();
					}else{
						mHandler.removeCallbacks(mAutoFocusPeriodicTask);
						mAutoFocusPeriodicTask = null;
					}
				}
			}catch(Exception e){
				Log.e("OFCameraThread","couldn't (de)activate autofocus",e);
			}

		}
	}

}
