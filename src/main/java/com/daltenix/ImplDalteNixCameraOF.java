package com.daltenix;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;

import cc.midevia.OFAndroidCameraThread;
import cc.midevia.OFAndroidVideoGrabber;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This class uses some of OF's code to implement the requests
 * of taking a picture, restarting the preview, freezing the preview 
 * and automatic focus.
 * Because it is used with OF, its callbacks are handled 
 * differently.
 */

class ImplDalteNixCameraOF extends DalteNixCamera implements OFAndroidCameraThread.CameraPictureCallback {

	/**
	 * The context is used to query the package manager for autofocus support.
	 */
	private Context mContext;
	private DalteNixImageHandler mImageHandler;
	private ArrayList<OnNewFrameReceived> mNewFrameListeners = new ArrayList<OnNewFrameReceived>();
	private boolean mFocusOnTouch = true;
	private int nFramesReceived = 0;
	private long initialTime;
	private float rate;
	private float mAverageFramerate;
	private int[] rgbaData;
	private byte[] buffer;
	private boolean cameraBusy = false;
	private int mFrameWidth;
	private int mFrameHeight;
	private int mPreviewWidth;
	private int mPreviewHeight;
	private UtilsImage mDalteNixImageUtil;
	private boolean mIsCameraInitialized = false;
	private String TAG = "DalteNixCamera";
	
	// MideVia video grabber that owns the camera thread
	OFAndroidVideoGrabber ofVideoGrabber = null;

	ImplDalteNixCameraOF(Context context) {
		CLog.v(TAG, "Creating daltenix camera");
		mContext = context;
		setIsFrozen(false);
	}

	/**
	 * Camera parameters and focusing can only be set up once the grabber, and with it the camera
	 * thread, is known.
	 */
	void setVideoGrabber(Object object) {
		CLog.v(TAG, "VideoGrabber object set");
		ofVideoGrabber = (OFAndroidVideoGrabber) object;
		
		setCameraParams();
		startFocusing();
	}
	
	@Override
	public void setImageHandler(DalteNixImageHandler handler) {
		mImageHandler = handler;
	}

	@Override
	public boolean takePicture() {
		// cameraBusy stays set until onPictureTaken or restartCameraPreview clears it, so only one
		// capture runs at a time.
		if (cameraBusy) {
			if (mImageHandler != null) {
				mImageHandler.requestImageError("Camera picture format not supported");
			}
			return false;
		}
		if (ofVideoGrabber==null) {
			return false;
		}
		cameraBusy = true;
		setCameraParams();
		ofVideoGrabber.takePicture(this);
		return true;
	}


	@Override
	public void freezePreview() {
		CLog.e(TAG, "freezePreview not yet implemented");
		ofVideoGrabber.freezePreview();
		setIsFrozen(true);
	}
	
	/*
	 * Setters and Getters for Camera Params
	 * The processes executed here need to be run inside the OFAndroidCameraThread
	 * We do that by passing a CameraParamsTask object to the camera Thread
	 */

	private void setCameraParams(){
		// Parameter changes must run on the camera thread, so they are handed over as a task. If
		// the camera thread does not exist yet, nothing is changed.
		OFAndroidCameraThread cameraThread = ofVideoGrabber.getCameraThread();
		// Checking if camera is Initialized 
		if (cameraThread==null){
			CLog.e("Error getting camera");
			return;
		}
		cameraThread.updateCameraParams(new OFAndroidCameraThread.CameraParamsTask() {

			@Override
			public void updateCameraParams(Camera.Parameters params) {
				//Picture size
				params.setJpegQuality(75);
				List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
				// If the list is empty, get(0) throws.
				Camera.Size pictureSize = pictureSizes.get(0);

				// Pick width 320, or the smallest size still wider than 320
				for (Camera.Size size : pictureSizes)
				{
					if (size.width == 320)
					{
						pictureSize = size;
						break;
					}
					else if (size.width < 320)
					{
						break;
					}
					else
					{
						pictureSize = size;
					}
				}
				
				params.setPictureSize(pictureSize.width, pictureSize.height);
				
				//Autofocus
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
				// We check if camera has autofocus capabilities
				if(mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS))
				{
					List<String> focusModes = params.getSupportedFocusModes();
					
					// We search all the mFocusModes that we want to use
					String selectedFocusMode = null;
					for (int i = 0; i<ConfCamera.autoFocusModes.length;i++){
						if (focusModes.contains(ConfCamera.autoFocusModes[i])){
							selectedFocusMode = ConfCamera.autoFocusModes[i];
							break;
						}
					}
					try {
						// Only change focus mode if supported by device
						if (selectedFocusMode != null){
							params.setFocusMode(selectedFocusMode);
						}

					} catch (Exception e){
						CLog.e("DalteNix SDK", 
							"Exception ocurred changing focus mode:"+e.getMessage());
						e.printStackTrace();
					}
				}

			}


		});
	}
	

	@Override
	public void restartCameraPreview() {		
		ofVideoGrabber.restartPreview();
		// Parameters and focusing are applied again after the preview restarts. Clearing
		// cameraBusy allows the next takePicture.
		setCameraParams();
		startFocusing();
		setIsFrozen(false);
		cameraBusy = false;
	}

	
	@Override
	public void onPictureTaken(byte[] data, int width, int height, int imgFormat) {
		// Cleared before any checks, so a picture in an unsupported format does not block later
		// captures.
		cameraBusy = false;
		if (imgFormat != ImageFormat.JPEG) {
			CLog.e(TAG, "Camera picture format not supported");
			mImageHandler.requestImageError("Camera picture format not supported");
			return;
		}
		// realWidth is the short edge and realHeight the long edge, whatever the orientation.
		int realWidth = Math.min(width,height);
		int realHeight = Math.max(width,height);
		
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		ByteArrayOutputStream processedPicture = null;
		// A short edge of exactly 240 needs no scaling, so the original JPEG is kept and only its
		// EXIF data is removed.
		if (realWidth == UtilsImage.QUERY_SHORT_SIDE) {
			processedPicture = UtilsImage.removeEXIFfromJpegByteArray(data);
		} else {
			// Scale so that the short edge becomes 240 pixels
			float ratioSize = (float) realHeight / (float) realWidth;				 
			if (width == realWidth) {
				width = UtilsImage.QUERY_SHORT_SIDE;
				height = (int) (width * ratioSize);
			} else {
				height = UtilsImage.QUERY_SHORT_SIDE;
				width = (int) (height * ratioSize);
			}
			
			bmp = Bitmap.createScaledBitmap(bmp, width, height, false);
			processedPicture = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, UtilsImage.JPEG_QUALITY, processedPicture);
		}
		
		DalteNixImage dalteNixImage = new DalteNixImage();
		dalteNixImage.setByteArrayOutputStream(processedPicture);

		mImageHandler.requestImageReceived(dalteNixImage);
	}

		

	////// Auto-focus 

	@Override
	public void setAutoFocusOnTouch(boolean doAutoFocus) {
		mFocusOnTouch = doAutoFocus;
	}

	private void startFocusing(){
		ofVideoGrabber.getCameraThread().setAutoFocus(true,3000);
	}

	/*
	 * This method triggers the focusing of the camera
	 * with the current mode selected. 
	 */
	@Override
	public void triggerFocus() {
		ofVideoGrabber.getCameraThread().triggerFocus();
	}

	////// Helping methods 
	protected int getDefaultVideoFrameRotation() {
		return ofVideoGrabber.getDefaultVideoFrameRotation();
	}



	///////////////////////////////////////////////////////////////////////////////
	////////////////////////////// Natives
	///////////////////////////////////////////////////////////////////////////////
	
	// let native code know whether the preview is frozen
	private native void setIsFrozen(boolean on);
	


	/*
	 * This method will be called by MideVia in the UI thread after triggering a touch event.
	 * In case auto-focus on touch has been enabled it will trigger a focus
	 */
	private void onTouchDown() {
		if (!mFocusOnTouch){ 
			return;
		}else{
			// Touches that arrive before a grabber is set are ignored.
			if( ofVideoGrabber == null) return; 
			triggerFocus();
		}
	}

}
