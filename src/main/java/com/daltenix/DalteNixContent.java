package com.daltenix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.opengl.Matrix;
import android.os.AsyncTask;

import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public abstract class DalteNixContent extends DalteNixTrackingContent
		implements AppEventListener {
	// Content Loading Asynchronously
	private LoadContentInBackground mContentLoad;

	public class ContentStatus {
		public static final int STATUS_INIT = 0;
		public static final int STATUS_NOT_READY = 1;
		public static final int STATUS_LOADING = 2;
		public static final int STATUS_READY = 3;
		public static final int STATUS_ERROR = 4;
	}

	public class ContentWrapMode {
		public static final int WRAP_MODE_NONE = 0;
		public static final int WRAP_MODE_SCALE_FILL = 1; // scale to fill
		public static final int WRAP_MODE_ASPECT_FIT = 2; // scale to fit
		public static final int WRAP_MODE_ASPECT_FILL = 3; // scale to fill
		public static final int WRAP_MODE_REF_WIDTH = 4; // fill using width as
															// reference
		public static final int WRAP_MODE_REF_WIDTH_FIXED = 5; // do not fill

		public static final String WRAP_KEY_SCALE_FILL = "scale_fill";
		public static final String WRAP_KEY_ASPECT_FIT = "aspect_fit";
		public static final String WRAP_KEY_ASPECT_FILL = "aspect_fill";
	}

	// Runnables dispatching the touch events on the UI thread
	TouchEventRunnables.TouchDownRunnable mTouchDownRunnable = new TouchEventRunnables.TouchDownRunnable(
			this);
	TouchEventRunnables.TouchUpRunnable mTouchUpRunnable = new TouchEventRunnables.TouchUpRunnable(
			this);
	TouchEventRunnables.TouchInRunnable mTouchInRunnable = new TouchEventRunnables.TouchInRunnable(
			this);
	TouchEventRunnables.TouchOutRunnable mTouchOutRunnable = new TouchEventRunnables.TouchOutRunnable(
			this);
	TouchEventRunnables.ClickRunnable mClickRunnable = new TouchEventRunnables.ClickRunnable(
			this);

	/**
	 * Creates a content with default attributes.
	 * */
	public DalteNixContent() {
		// Every instance registers for app events and stays registered until onAppFinish.
		AppEventForwarder.addAppEventListener(this);

		mWrapMode = ContentWrapMode.WRAP_MODE_NONE;
		mStatus = ContentStatus.STATUS_NOT_READY;

		// Defaults: 4x4 identity rotation, unit scale, zero translation, fully opaque.
		mRotationMatrix = new float[16];
		Matrix.setIdentityM(mRotationMatrix, 0);
		mScale = new float[] { 1.0f, 1.0f, 1.0f };
		mTranslation = new float[] { 0.0f, 0.0f, 0.0f };

		mAlpha = 1.0f;
		isAppInBg = false;

		mUUID = UUID.randomUUID().toString();
	}

	/**
	 * Creates a content with the attributes given in a JSON object.
	 * 
	 * @param object
	 * */
	public DalteNixContent(JSONObject object) throws CraftARSDKException {
		AppEventForwarder.addAppEventListener(this);

		try {
			mId = object.optString("id");
			mType = contentTypeFromJSON(object);
			mHyperlinkUrl = object.optString("hyperlink_url");

			mUUID = object.optString("uuid");
			// optString gives "" for a missing key, so a content without a "uuid" gets a random
			// one.
			mUUID = (mUUID == null || mUUID.isEmpty()) ? UUID.randomUUID().toString() : mUUID;

			mTranslation = UtilsTrackingContent.translationFromJSON(object);

			float[] rotEuler = UtilsTrackingContent
					.rotationEulerFromJSON(object);
			// A rotation matrix in the JSON takes precedence. The Euler angles are parsed anyway
			// but only used when no matrix is given.
			mRotationMatrix = UtilsTrackingContent
					.rotationMatrixFromJSON(object);
			if (mRotationMatrix == null) {
				mRotationMatrix = UtilsTrackingContent
						.rotationMatrixFromRotationEuler(rotEuler);
			}

			mScale = UtilsTrackingContent.scaleFromJSON(object);

			mWrapMode = UtilsTrackingContent.wrapModeFromJSON(object);

			// alpha defaults to fully opaque when the key is absent.
			mAlpha = (float) object.optDouble("alpha", 1.0f);

		} catch (CraftARSDKException e) {
			throw e;
		} catch (Exception e) {
			CLog.e("Error parsing content from JSON object");
			e.printStackTrace();
		}

		mStatus = ContentStatus.STATUS_NOT_READY;
		isAppInBg = false;
	}

	/**
	 * @return the content type
	 */
	public int getContentType() {
		return mType;
	}

	/**
	 * @param translation
	 */
	public void setTranslation(float[] translation) {
		// The caller's array is stored, not copied. Changing it later changes this content without
		// an update; call the setter again to push it.
		this.mTranslation = translation;
		updateContentAttributes();
	}

	/**
	 * @return the translation
	 */
	public float[] getTranslation() {
		// Returns the internal array. Writes to it skip updateContentAttributes.
		return this.mTranslation;
	}

	/**
	 * @param rotationMatrix
	 */
	public void setRotationMatrix(float[] rotationMatrix) {
		this.mRotationMatrix = rotationMatrix;
		updateContentAttributes();
	}

	/**
	 * @return the rotationMatrix
	 */
	public float[] getRotationMatrix() {
		return this.mRotationMatrix;
	}

	/**
	 * @param scale
	 */
	public void setScale(float[] scale) {
		this.mScale = scale;
		updateContentAttributes();
	}

	/**
	 * @return the scale
	 */
	public float[] getScale() {
		return this.mScale;
	}

	/**
	 * @param wrapMode
	 */
	public void setWrapMode(int wrapMode) {
		this.mWrapMode = wrapMode;
		updateContentAttributes();
	}

	/**
	 * @return the wrap mode
	 */
	public int getWrapMode() {
		return this.mWrapMode;
	}

	/**
	 * @param alpha
	 */
	public void setAlpha(float alpha) {
		this.mAlpha = alpha;
		updateContentAttributes();
	}

	/**
	 * @return the alpha
	 */
	public float getAlpha() {
		return this.mAlpha;
	}

	/**
	 * Returns the internal content id
	 * 
	 * @return
	 */
	public String getUUID() {
		return mUUID;
	}

	protected abstract void updateContentAttributes();

	/**
	 * Set the content to draw when the tracker is off
	 * */
	@Override
	void setDrawsOffTracking(boolean drawsOffTracking) {
		this.mDrawsOffTracking = drawsOffTracking;
	}

	private float mReferenceWidth;
	private float mReferenceHeight;

	/**
	 * Starts the loading of the media with the given dimensions.
	 * 
	 * @param referenceWidth
	 * @param referenceHeight
	 * @param contentID
	 */
	@SuppressLint("NewApi")
	void load(final float referenceWidth, final float referenceHeight,
			final int contentID) {

		CLog.d("DalteNixContent " + this + " .load()");

		final DalteNixContent self = this;

		mStatus = ContentStatus.STATUS_LOADING;
		mContentID = contentID;

		mReferenceWidth = referenceWidth;
		mReferenceHeight = referenceHeight;

		// Before JELLY_BEAN an AsyncTask must be created and started on the UI thread, so the two
		// older branches post that work there. executeOnExecutor only exists from HONEYCOMB on;
		// from then on plain execute() runs tasks one at a time, so the thread pool lets several
		// contents load in parallel.
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
			// use async
			CraftARSDK.mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// This is assigned later, on the UI thread, so mContentLoad is not set when
					// load() returns.
					mContentLoad = new LoadContentInBackground();
					mContentLoad.execute(self);
				}
			});
		} else if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			// use async THREAD_POOL_EXECUTOR
			CraftARSDK.mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mContentLoad = new LoadContentInBackground();
					mContentLoad.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, self);
				}
			});
		} else {
			// use async THREAD_POOL_EXECUTOR
			mContentLoad = new LoadContentInBackground();
			mContentLoad
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		}
	}

	native void loadContentNative(float refWidth, float refHeight,
			int contentId);

	protected abstract void contentLoadFinalized(boolean success);

	/**
	 * Inner class to load the media in a AsyncTask thread
	 * 
	 */
	protected class LoadContentInBackground extends
			AsyncTask<DalteNixContent, Void, Boolean> {

		private DalteNixContent mDalteNixContent;

		@Override
		protected Boolean doInBackground(DalteNixContent... params) {
			mDalteNixContent = params[0];
			try {
				// The reference size is read from the enclosing content, which is the same object
				// load() passes as params[0].
				CLog.d("java loadContentNative refWidth:" + mReferenceWidth
						+ ", refHeight = " + mReferenceHeight
						+ ", for content " + mDalteNixContent);
				mDalteNixContent.loadContentNative(mReferenceWidth,
						mReferenceHeight, mDalteNixContent.mContentID);
			} catch (Exception e) {
				CLog.e("Could not load content: " + e);
			}

			// The result is always null, and onPostExecute ignores it.
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
		}
	}

	protected int getStatus() {
		return this.mStatus;
	}

	private native void cancelContentLoadNative();

	@Override
	protected void finalize() {

		// Only a load still in progress is cancelled. The subclass hook runs first, then the task
		// is cancelled and get() blocks the finalizer until it ends.
		boolean cancelContent = (mStatus == ContentStatus.STATUS_LOADING);
		if (cancelContent) {
			cancelContentLoad();

			// Cancel content loading
			mContentLoad.cancel(true);
			try {
				// Wait for the cancelled task
				mContentLoad.get();
			} catch (InterruptedException e) {
				CLog.e("Interrupted while waiting for load cancellation: "
						+ e.getStackTrace());
			} catch (ExecutionException e) {
				CLog.d("Exception captured during content load cancellation"
						+ e.getStackTrace());
			}
		}
	}

	protected void cancelContentLoad() {
	}

	protected abstract void drawWithItemPose(float[] itemTranslation,
			float[] itemRotation, int drawMode);

	/**
	 * Hooks for sub-classes that act when tracking starts or is lost
	 * */
	@Override
	protected void trackingStarted() {
	}

	@Override
	protected void trackingLost() {
	}

	/**
	 * Hook for sub-classes to update their content data
	 * */
	public void update() {
	}

	public class ContentTouchEvent {
		public static final int TOUCH_UP = 0;
		public static final int TOUCH_DOWN = 1;
		public static final int TOUCH_IN = 2; // in area
		public static final int TOUCH_OUT = 3;
	}

	/**
	 * @param contentClickListener
	 */
	public void setContentClickListener(
			DalteNixTouchEventInterface.OnContentClickListener contentClickListener) {
		this.mClickListener = contentClickListener;
	}

	/**
	 * @param contentTouchEventListener
	 */
	public void setContentTouchEventListener(
			DalteNixTouchEventInterface.OnTouchEventListener contentTouchEventListener) {
		this.mTouchEventListener = contentTouchEventListener;
	}

	/**
	 * Dispatches the touch event to its runnables on the UI thread; a touch
	 * up also triggers the click
	 */
	void setTouchEvent(int event) {

		Activity sdkActivity = CraftARSDK.mActivity;

		switch (event) {

		case ContentTouchEvent.TOUCH_DOWN:
			sdkActivity.runOnUiThread(mTouchDownRunnable);
			break;

		// Touch up is posted before click, so the touch-up listener runs first. Unknown event
		// codes are ignored.
		case ContentTouchEvent.TOUCH_UP:
			sdkActivity.runOnUiThread(mTouchUpRunnable);
			sdkActivity.runOnUiThread(mClickRunnable);
			break;

		case ContentTouchEvent.TOUCH_IN:
			sdkActivity.runOnUiThread(mTouchInRunnable);
			break;

		case ContentTouchEvent.TOUCH_OUT:
			sdkActivity.runOnUiThread(mTouchOutRunnable);
			break;

		default:
			break;
		}
	}

	@Override
	public void setContentVersion(int contentVersion) {
		// An explicit wrap mode from JSON or setWrapMode wins. Only NONE is replaced: version 1
		// gives REF_WIDTH, version 2 gives REF_WIDTH_FIXED. Other versions keep NONE but still
		// push the attributes.
		if (mWrapMode == ContentWrapMode.WRAP_MODE_NONE) {
			switch (contentVersion) {
			case 1:
				mWrapMode = ContentWrapMode.WRAP_MODE_REF_WIDTH;
				break;
			case 2:
				mWrapMode = ContentWrapMode.WRAP_MODE_REF_WIDTH_FIXED;
				break;
			}
			updateContentAttributes();
		}
	}

	/* AppEventListener functions */
	@Override
	public void onAppResume() {
		CLog.d("Content " + this + " onAppResume!");
		isAppInBg = false;
		onAppResumeNative();
	}

	@Override
	public void onAppPause() {
		// Pausing only sets the flag. Native state is only touched on resume.
		isAppInBg = true;
	}

	/*
	 * Called at application finalization. Sub-classes may override it to
	 * release their resources.
	 */
	@Override
	public void onAppFinish() {
		AppEventForwarder.removeAppEventListener(this);
	}

	/*
	 * Called when an orientation change destroyed the content
	 */
	public void onDestroyedForOrientationChange() {
	}

	native void onAppResumeNative();

}
