package com.daltenix;

import android.graphics.Bitmap;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ImplDalteNixCloudRecognition extends DalteNixCloudRecognition 
												implements CRSConnectHandler{

	private CRSConnect mCRSConnect;
	private DalteNixResponseHandler mResponseHandler;
	private String mCollectionToken = "";
	private boolean mIsFinding = false;
	private boolean mIsAppPaused;
	private DalteNixItemFactory mItemsFactory;
	private boolean mSingleSearch = false;


	private int frameCounter = 0;
	private float finderFramerate = 2.0f;
	private Handler mMainHandler;
	int mFrameListenerIndex = -1;
	private Bitmap bmp;
	private DalteNixImage mDalteNixImage = new DalteNixImage();
	
    private int[] frameARGB;
	
	/**
	 * The item factory is only created when usingCRA is set. Otherwise it stays null until
	 * setItemsFactory is called, and parsing search results fails inside the try block.
	 */
	ImplDalteNixCloudRecognition(Handler mainHandler, boolean usingCRA) {
		mCRSConnect = new CRSConnect();
		mCRSConnect.setCRSConnectHandler(this);
		mMainHandler = mainHandler;
		if (usingCRA){
			mItemsFactory = new DalteNixItemFactory();
		}
		mIsAppPaused = false;
		mSingleSearch = false;
	}

	/**
	 * Set the CRS connect object to use in the connection to the CRS server
	 * @param crsConnect The CRS connect object
	 */
	@Override
	public void setCRSConnect(CRSConnect crsConnect) {
		mCRSConnect = crsConnect;
		// Re-registers this object so the responses of the new connection still arrive here.
		mCRSConnect.setCRSConnectHandler(this);
	}

	@Override
	public void setRequestBBoxes(boolean value) {
		mCRSConnect.crsRequestBBoxes = value;
	}

	@Override
	public void setEmbedCustom(boolean value) {
		mCRSConnect.crsEmbedCustom = value;
	}


	/**
	 * Set token for the collection where the finder searches
	 * @param token Collection token
	 */
	@Override
	public void setCollectionToken(String token){
		mCollectionToken = token;
	}

	@Override
	public void setSearchUrl(String url) {
		mCRSConnect.searchUrl = url;
	}
	
	@Override
	public void setConnectUrl(String url) {
		mCRSConnect.connectUrl = url;
	}

	@Override
	public void setItemsFactory(DalteNixItemFactory itemFactory){
		mItemsFactory = itemFactory;
	}

	@Override
	public void startFinding() {
		if(	mIsFinding ){
			CLog.e("DalteNix SDK","startFinding() called, but finder was already activated");
			return;
		}
		
		mIsFinding = true;
	}
	
	@Override
	public void stopFinding() {
		if(	!mIsFinding ){
			CLog.e("DalteNix SDK","stopFinding() called, but finder was not activated");
			return;
		}
		mIsFinding = false;
		// Drops queued requests so no further searches go out once finding stops.
		mCRSConnect.clearPendingRequests();
	}

	@Override
	public void searchWithImage(String token, DalteNixImage image) {
		search(token,image);
	}

	
	@Override
	public void searchWithImage(String token,File image) {
		search(token,image);
	}

	@Override
	public void searchWithImage(String token, Bitmap image) {
		search(token, image);
	}
	
	private void search(String token, Object image) {
		// Lets the next response through even when continuous finding is off. It is cleared again
		// after every response.
		mSingleSearch = true;
		mCRSConnect.search(token, image);
	}


	@Override
	public void connect(String token) {
		mCRSConnect.connect(token);
	}

	@Override
	public void setResponseHandler(DalteNixResponseHandler responseHandler) {
		mResponseHandler = responseHandler;
	}
	
	@Override
	public boolean setFinderFramerate(float rate){
		// Rates above 2 are rejected and leave the current rate unchanged.
		if(rate <= 2){
			finderFramerate = rate;
			return true;
		} else{
			return false;
		}
	}

	
	public void incrementFrameCounter(){
		frameCounter++;
	}
	
	
	public void receiveNewFrame(int imgWidth, int imgHeight, float averageFramerate) {
		// Frames keep arriving while finding is off, but they are only counted and sent while it
		// is on.
		if (mIsFinding && averageFramerate>0) { // skip frames while the framerate is still unknown
			frameCounter++;

			// Only every n-th frame is sent, so that requests follow the finder framerate
			boolean canSendRequest = averageFramerate >= 2 &&
						frameCounter % ((int) (averageFramerate/finderFramerate)) == 0;

			if (canSendRequest) {
				try {
					// Allocated on the first sent frame and reused afterwards, and allocated again
					// when the frame size changes.
					if (frameARGB == null || frameARGB.length != imgWidth * imgHeight) {
						frameARGB = new int[imgWidth * imgHeight];
					}
					
					getARGBFrame(frameARGB);
					bmp = Bitmap.createBitmap(frameARGB, imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
					mDalteNixImage.setByteArrayOutputStream(UtilsImage.processPicture(bmp));
					mCRSConnect.search(mCollectionToken, mDalteNixImage);							
					CLog.d("DalteNix SDK","Search request done");
				} catch( Exception e){
					CLog.e("DalteNix SDK","Unable to decode the frame");
					propagateRequestFailure(CRSConnect.Request.SEARCH_REQUEST, (DalteNixCloudRecognitionError) null);
					e.printStackTrace();
				}
				catch(OutOfMemoryError oe){
					CLog.e("DalteNix SDK","ERROR: Could not decode the image because there's no enough free memory");
					propagateRequestFailure(CRSConnect.Request.SEARCH_REQUEST, (DalteNixCloudRecognitionError) null);
				}
			}
		}
	}

	private native void getARGBFrame(int[] array);
	/*
	 * Implementations of CRSConnect Callbacks
	 */
	

	@Override
	public void requestCompletedResponse(int requestType, int statusCode, JSONObject response) {
		// Nothing to do while app is in background
		if( mIsAppPaused && requestType != CRSConnect.Request.CONNECT_REQUEST ){
			mSingleSearch = false;
			return;
		}

		if( requestType == CRSConnect.Request.CONNECT_REQUEST ){
			if(mResponseHandler != null){
				if(HttpStatus.SC_OK == statusCode){
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							mResponseHandler.connectCompleted();
						}
					});				
				}else{
					// Use the "error" object if present, the whole response otherwise
					try {
						response = response.getJSONObject("error");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					DalteNixCloudRecognitionError responseError = new DalteNixCloudRecognitionError(response);
					
					propagateRequestFailure(requestType, responseError);
				}
			}
			return;
		}

		// Responses to requests sent before stopFinding are discarded here.
		if( mResponseHandler == null || (!mIsFinding && !mSingleSearch) ){
			// Simply ignore response if finder is no longer active (likely retrieved from pending requests)
			mSingleSearch = false;
			return;
		}
		CLog.d("DalteNix SDK","RequestCompletedResponse");
		
		// Parse the response arriving from CRS server
		if (statusCode == HttpStatus.SC_OK){
			ArrayList<DalteNixItem> items;
			JSONArray results;
			try {
				results = response.getJSONArray("results");
				items = new ArrayList<DalteNixItem>();

				int resultsSize = results.length();
				for(int i=0; i<resultsSize; i++){
					JSONObject jsonItem = results.getJSONObject(i);
					DalteNixItem item = mItemsFactory.itemFromJSONObject(jsonItem);
					items.add(item);
				}
				
				// Results are delivered on the main thread. The handler is checked again there
				// because it can be removed before the post runs.
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Forward the visible results to the response handler
						if (mResponseHandler != null) {
							mResponseHandler.searchCompleted(items);
						}else{
							CLog.w("Response handler was removed while returning results");
						}
					}
				});
				
			} catch (Exception e) {
				e.printStackTrace();
				propagateRequestFailure(requestType, e);
			}
		}else{
			DalteNixCloudRecognitionError responseError = null;
			try {
				// If the body has no "error" object, a null error is passed on.
				JSONObject jsonError = response.getJSONObject("error");
				responseError = new DalteNixCloudRecognitionError(jsonError);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			propagateRequestFailure(requestType, responseError);
		}
		
		mSingleSearch = false;

	}

	@Override
	public void requestFailedResponse(int requestType, Exception e) {

		if( mResponseHandler == null || (!mIsFinding && !mSingleSearch) ){
			// Simply ignore response if finder is no longer active (likely retrieved from pending requests)
			mSingleSearch = false;
			return;
		}

		CLog.d("DalteNix SDK","RequestFailedResponse");
		propagateRequestFailure(requestType, e);

		mSingleSearch = false;
	}
	
	/**
	 * Wraps the exception message in a JSON error object, so handlers always receive a
	 * DalteNixCloudRecognitionError.
	 */
	private void propagateRequestFailure(final int requestType, Exception e){
		JSONObject jsonError = new JSONObject();
		try {
			jsonError.put("code", DalteNixCloudRecognitionError.ErrorCodes.UNKNOWN);
			jsonError.put("message", e.getMessage());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		final DalteNixCloudRecognitionError error = new DalteNixCloudRecognitionError(jsonError);
		propagateRequestFailure(requestType, error);
	}
	
	private void propagateRequestFailure(final int requestType, final DalteNixCloudRecognitionError e){
		// Every failure callback is posted to the main thread, like the success callbacks. The
		// handler is checked there because it can be unset before the post runs.
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mResponseHandler != null) {
					mResponseHandler.requestFailedResponse(requestType, e);
				}
			}
		});
	}

	// Pause CRSConnect asynchronous threads when app in background
	void onAppPause(){
		// Set before pausing the connection, so responses that arrive meanwhile are already
		// dropped.
		mIsAppPaused = true;
		mCRSConnect.onAppPause();
	}
	
	// Resume CRSConnect asynchronous threads when app coming back from background
	void onAppResume(){
		mIsAppPaused = false;
		mCRSConnect.onAppResume();
	}
}
