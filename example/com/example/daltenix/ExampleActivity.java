/*
 * Runs one recognition round: onCreate configures the cloud recognition from the intent extras and
 * connects, the single picture is taken only after both connectCompleted and onPreviewStarted have
 * arrived, and searchCompleted hands every AR item found to tracking. onPreviewFrame then watches
 * those items and reports each one's first tracking. Every event is recorded by report(), and
 * ExampleLauncher reads that record from its own thread to decide when to tap and when to stop.
 */
package com.example.daltenix;

import android.os.Bundle;

import com.daltenix.CraftARSDK;
import com.daltenix.CraftARSDKException;
import com.daltenix.DalteNixActivity;
import com.daltenix.DalteNixCameraView;
import com.daltenix.DalteNixCloudRecognition;
import com.daltenix.DalteNixCloudRecognitionError;
import com.daltenix.DalteNixContentDownloadProgressHandler;
import com.daltenix.DalteNixImage;
import com.daltenix.DalteNixImageHandler;
import com.daltenix.DalteNixItem;
import com.daltenix.DalteNixItemAR;
import com.daltenix.DalteNixResponseHandler;
import com.daltenix.DalteNixTouchEventInterface;
import com.daltenix.DalteNixTrackingContent;
import com.daltenix.DalteNixTrackingContent3dmodel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Example app: recognises what the camera sees in a collection, tracks the AR items found and
 * reports what the SDK tells it. The intent gives the recognition URLs and the collection token.
 */
public class ExampleActivity extends DalteNixActivity implements DalteNixResponseHandler, DalteNixImageHandler,
		DalteNixTouchEventInterface.OnTouchEventListener, DalteNixTouchEventInterface.OnContentClickListener,
		DalteNixContentDownloadProgressHandler {

	/**
	 * Package-private so ExampleLauncher can read it while the callbacks keep adding to it; a
	 * CopyOnWriteArrayList lets both happen without locking.
	 */
	final List<String> reports = new CopyOnWriteArrayList<String>();
	/**
	 * Holds the AR items that tracking accepted; searchCompleted writes it and every preview frame
	 * reads it.
	 */
	private final List<DalteNixItemAR> mItems = new CopyOnWriteArrayList<DalteNixItemAR>();
	/**
	 * Holds the items whose tracking was already reported, so each one is reported once even
	 * though isTracked stays true over many frames.
	 */
	private final List<DalteNixItemAR> mTracked = new CopyOnWriteArrayList<DalteNixItemAR>();
	private DalteNixCloudRecognition mCloudRecognition;
	private String mToken;
	/**
	 * Guard flags for takePictureWhenReady: the picture needs both mConnected and mPreviewStarted,
	 * and mPictureTaken limits it to one picture.
	 */
	private boolean mConnected, mPreviewStarted, mPictureTaken;

	void report(String message) {
		reports.add(message);
		System.out.println("[example] " + message);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DalteNixCameraView cameraView = new DalteNixCameraView(this);
		setContentView(cameraView);
		setCameraView(cameraView);
		// The cloud recognition and the camera are fetched from the SDK only after this init call.
		CraftARSDK.init(getApplicationContext(), this);

		// The extras "token", "connectUrl" and "searchUrl" are the names ExampleLauncher puts into
		// the intent.
		mToken = getIntent().getStringExtra("token");
		mCloudRecognition = CraftARSDK.getCloudRecognition();
		mCloudRecognition.setConnectUrl(getIntent().getStringExtra("connectUrl"));
		mCloudRecognition.setSearchUrl(getIntent().getStringExtra("searchUrl"));
		mCloudRecognition.setResponseHandler(this);
		mCloudRecognition.setCollectionToken(mToken);
		// connect is sent last, after the handler and URLs are in place; its answer comes back as
		// connectCompleted or requestFailedResponse.
		mCloudRecognition.connect(mToken);
		// Pictures from takePicture come back through requestImageReceived, or through
		// requestImageError on failure.
		CraftARSDK.getCamera().setImageHandler(this);
	}

	@Override
	public void onPostCreate() {
	}

	@Override
	public void onPreviewStarted(int width, int height) {
		report("camera preview " + width + "x" + height);
		mPreviewStarted = true;
		takePictureWhenReady();
	}

	/** Takes the one picture to search once the collection is connected and the preview runs */
	private synchronized void takePictureWhenReady() {
		// Whichever of connectCompleted and onPreviewStarted arrives second passes this check. The
		// method is synchronized so that the check and the setting of mPictureTaken happen as one
		// step, and any later call finds the flag already true.
		if (mConnected && mPreviewStarted && !mPictureTaken) {
			mPictureTaken = true;
			CraftARSDK.getCamera().takePicture();
		}
	}

	@Override
	public void onPreviewFrame(byte[] rgbaFrame) {
		// Runs on every frame: an item is reported on the first frame where isTracked() is true.
		// Items never leave mTracked, so an item that is lost and found again is not reported a
		// second time.
		for (DalteNixItemAR item : mItems) {
			if (item.isTracked() && !mTracked.contains(item)) {
				mTracked.add(item);
				report("tracking started: " + item.getItemName());
			}
		}
	}

	@Override
	public void connectCompleted() {
		report("connected to the collection");
		mConnected = true;
		takePictureWhenReady();
	}

	@Override
	public void requestImageReceived(DalteNixImage image) {
		report("camera picture taken, searching it");
		// The preview is restarted before the search is sent; the search answer comes back later
		// through searchCompleted or requestFailedResponse.
		CraftARSDK.getCamera().restartCameraPreview();
		mCloudRecognition.searchWithImage(mToken, image);
	}

	@Override
	public void requestImageError(String error) {
		report("camera error: " + error);
	}

	@Override
	public void searchCompleted(ArrayList<DalteNixItem> results) {
		// Example: two results, one of them an AR item, report "found 2 item(s)" and both names,
		// and only the AR item goes to tracking.
		report("found " + results.size() + " item(s)");
		for (DalteNixItem item : results) {
			report("found: " + item.getItemName());
			if (item instanceof DalteNixItemAR) {
				DalteNixItemAR arItem = (DalteNixItemAR) item;
				for (DalteNixTrackingContent content : arItem.getContents()) {
					// Touch, click and download listeners are set on every content before the item
					// is handed to tracking.
					content.setContentTouchEventListener(this);
					content.setContentClickListener(this);
					if (content instanceof DalteNixTrackingContent3dmodel) {
						((DalteNixTrackingContent3dmodel) content).setDownloadPercentHandler(this);
					}
				}
				try {
					// An item is kept in mItems only when addItem succeeds, so onPreviewFrame
					// never watches a rejected item.
					CraftARSDK.getTracking().addItem(arItem);
					mItems.add(arItem);
				} catch (CraftARSDKException e) {
					report("cannot track " + item.getItemName() + ": " + e.getMessage());
				}
			}
		}
		// mItems holds the accepted items of all searches so far; tracking starts only when at
		// least one item was accepted.
		if (!mItems.isEmpty()) {
			CraftARSDK.getTracking().startTracking();
		}
	}

	@Override
	public void requestFailedResponse(int requestCode, DalteNixCloudRecognitionError error) {
		// A null error is reported with an empty message.
		report("request " + requestCode + " failed: " + (error == null ? "" : error.getErrorMessage()));
	}

	/**
	 * The touch and click callbacks only report the content's UUID; ExampleLauncher stops once any
	 * report contains "click".
	 */
	public void onTouchIn(DalteNixTrackingContent content) { report("touch in: " + content.getUUID()); }
	public void onTouchOut(DalteNixTrackingContent content) { report("touch out: " + content.getUUID()); }
	public void onTouchDown(DalteNixTrackingContent content) { report("touch down: " + content.getUUID()); }
	public void onTouchUp(DalteNixTrackingContent content) { report("touch up: " + content.getUUID()); }
	public void onClick(DalteNixTrackingContent content) { report("click: " + content.getUUID()); }

	/**
	 * Progress is not reported. ExampleLauncher matches the exact text of onContentLoaded's
	 * report, so changing that text changes when the launcher taps.
	 */
	public void onDownloadProgress(DalteNixTrackingContent content, double progress) {}
	public void onDownloadFinished(DalteNixTrackingContent content) { report("content downloaded: " + content.getUUID()); }
	public void onContentLoaded(DalteNixTrackingContent content) { report("content loaded: " + content.getUUID()); }
	public void onContentLoadFailed(DalteNixTrackingContent content) { report("content failed: " + content.getUUID()); }
}
