/*
 * Points the SDK's cloud recognition at a StandInRecognitionServer that serves the test
 * collection. It checks connect, one-off searches with several image kinds, continuous finding on
 * camera frames, and the failure and drop cases. Every handler callback is appended to one list as
 * the string connected, a result list, or requestCode:errorCode. nextAnswer waits for and removes
 * the oldest entry, so answers are consumed in arrival order. Per the failure strings, request
 * code 0 is a connect and 1 a search.
 */
package com.daltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import cc.midevia.OFAndroidCameraThread;

/**
 * Cloud recognition from the app against the recognition server stand-in.
 */
public class RecognitionTest extends SdkTestBase {
	/**
	 * The token the server accepts, while the other tokens tried here get TOKEN_WRONG.
	 */
	static final String TOKEN = "collection_token";

	StandInRecognitionServer server;
	DalteNixCloudRecognition cloud;
	final List<Object> answers = new CopyOnWriteArrayList<Object>();

	final DalteNixResponseHandler handler = new DalteNixResponseHandler() {
		public void connectCompleted() {
			answers.add("connected");
		}

		public void searchCompleted(ArrayList<DalteNixItem> results) {
			answers.add(results);
		}

		public void requestFailedResponse(int requestCode, DalteNixCloudRecognitionError error) {
			answers.add(requestCode + ":" + error.getErrorCode());
		}
	};

	/**
	 * Sets both URLs, the handler and the collection token on the SDK's shared cloud recognition
	 * object before any request.
	 */
	void startRecognition() throws Exception {
		startApp();
		server = StandInRecognitionServer.start(COLLECTION);
		cloud = CraftARSDK.getCloudRecognition();
		cloud.setConnectUrl(server.connectUrl());
		cloud.setSearchUrl(server.searchUrl());
		cloud.setResponseHandler(handler);
		cloud.setCollectionToken(TOKEN);
	}

	@After
	public void stopServer() {
		if (server != null) server.stop();
	}

	/**
	 * Waits until some entry exists, then removes the oldest, so repeated calls hand out answers
	 * one by one.
	 */
	Object nextAnswer() {
		waitFor("an answer", new Callable<Boolean>() {
			public Boolean call() {
				return !answers.isEmpty();
			}
		});
		return answers.remove(0);
	}

	@SuppressWarnings("unchecked")
	List<DalteNixItem> nextResults() {
		return (List<DalteNixItem>) nextAnswer();
	}

	/**
	 * Decodes a file of the test collection, and BitmapFactory gives null if it cannot decode it.
	 */
	static Bitmap image(String name) {
		return BitmapFactory.decodeFile(new File(COLLECTION, name).getPath());
	}

	@Test
	public void connectAnswersForKnownAndUnknownTokens() throws Exception {
		startRecognition();
		cloud.connect(TOKEN);
		assertEquals("connected", nextAnswer());
		cloud.connect("unknown");
		assertEquals("0:" + DalteNixCloudRecognitionError.ErrorCodes.TOKEN_WRONG, nextAnswer());

		// A new connection takes over; the network thread that it started first ends.
		CRSConnect replacement = new CRSConnect();
		Thread first = ReflectionHelpers.getField(replacement, "mNetworkThread");
		cloud.setCRSConnect(replacement);
		// Set again after setCRSConnect so that the replacement connects to this server.
		cloud.setConnectUrl(server.connectUrl());
		cloud.connect(TOKEN);
		assertEquals("connected", nextAnswer());
		// join waits at most 2000 ms, so isAlive separates an ended thread from a timeout.
		first.join(2000);
		assertFalse(first.isAlive());
	}

	@Test
	public void searchWithABitmapGivesTheMatchingArItemWithItsContents() throws Exception {
		startRecognition();
		cloud.searchWithImage(TOKEN, image("poster.png"));
		List<DalteNixItem> results = nextResults();
		assertEquals(1, results.size());
		DalteNixItemAR poster = (DalteNixItemAR) results.get(0);
		assertEquals("Poster", poster.getItemName());
		assertEquals("poster-0001", poster.getItemId());
		assertEquals("http://example.invalid/poster", poster.getUrl());
		assertEquals("{\"shelf\":3}", poster.getCustom());
		assertEquals("cG9zdGVyLXRyYWNraW5nLWRhdGE=", poster.getTrackingDataField());
		// No bounding box is returned unless setRequestBBoxes(true) is called, as the next test
		// shows.
		assertNull(poster.getBoundingBox());
		assertEquals(2, poster.getContents().size());
		assertTrue(poster.getContents().get(1) instanceof DalteNixTrackingContentImageButton);
		assertTrue(poster.getScore() > 0.85);
	}

	@Test
	public void searchWithAFileOrAnImageAndTheRequestOptions() throws Exception {
		startRecognition();
		// A File query is read from disk, and logo matches a plain item rather than an AR item.
		cloud.searchWithImage(TOKEN, new File(COLLECTION, "logo.png"));
		DalteNixItem logo = nextResults().get(0);
		assertFalse(logo instanceof DalteNixItemAR);
		assertEquals("Logo", logo.getItemName());

		// These options apply to later searches: bounding boxes come back and custom data is left
		// out.
		cloud.setRequestBBoxes(true);
		cloud.setEmbedCustom(false);
		DalteNixImage query = new DalteNixImage();
		// The DalteNixImage query sends the bytes from processPicture as given.
		query.setByteArrayOutputStream(UtilsImage.processPicture(image("poster.png")));
		cloud.searchWithImage(TOKEN, query);
		DalteNixItem poster = nextResults().get(0);
		assertNull(poster.getCustom());
		assertEquals(240, poster.getBoundingBox().getInt("y2"));

		// A plain grey image matches nothing and gives an empty list, not a failure.
		Bitmap grey = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		grey.eraseColor(Color.GRAY);
		cloud.searchWithImage(TOKEN, grey);
		assertTrue(nextResults().isEmpty());
	}

	@Test
	public void searchFailuresReachTheResponseHandler() throws Exception {
		startRecognition();
		// A null bitmap and a file that is not an image both fail with search code 14. Bytes that
		// cannot be decoded inside a DalteNixImage give IMAGE_NOT_LOADED instead.
		cloud.searchWithImage(TOKEN, (Bitmap) null);
		assertEquals("1:14", nextAnswer());
		File garbage = File.createTempFile("query", ".jpg");
		FileOutputStream out = new FileOutputStream(garbage);
		out.write("not an image".getBytes());
		out.close();
		cloud.searchWithImage(TOKEN, garbage);
		assertEquals("1:14", nextAnswer());
		DalteNixImage undecodable = new DalteNixImage();
		undecodable.setByteArrayOutputStream(new java.io.ByteArrayOutputStream());
		undecodable.getByteArrayOutputStream().write("xx".getBytes());
		cloud.searchWithImage(TOKEN, undecodable);
		assertEquals("1:" + DalteNixCloudRecognitionError.ErrorCodes.IMAGE_NOT_LOADED, nextAnswer());
		cloud.searchWithImage("wrong", image("poster.png"));
		assertEquals("1:" + DalteNixCloudRecognitionError.ErrorCodes.TOKEN_WRONG, nextAnswer());
		// The app unsets its handler before a failure is delivered.
		cloud.searchWithImage(TOKEN, (Bitmap) null);
		cloud.setResponseHandler(null);
		// After pending work has run, the list is still empty, so nothing reached the removed
		// handler.
		runFor(0);
		assertTrue(answers.isEmpty());
	}

	@Test
	public void theFinderSearchesCameraFramesUntilStopped() throws Exception {
		startRecognition();
		// Rate 3 is refused and 2 accepted.
		assertFalse(cloud.setFinderFramerate(3));
		assertTrue(cloud.setFinderFramerate(2));
		// startFinding and stopFinding are each called twice, and finding still starts and still
		// stops.
		cloud.startFinding();
		cloud.startFinding();
		assertEquals("Poster", nextResults().get(0).getItemName());
		// Restarted at a larger size, the camera's frames are still searched.
		OFAndroidCameraThread camera = CraftARSDK.mCameraOF.ofVideoGrabber.getCameraThread();
		// The camera thread's last size is set by reflection so that the restart gives 800x600
		// frames, which the wait confirms in StandInEngine.
		ReflectionHelpers.setField(camera, "mLastWidth", 800);
		ReflectionHelpers.setField(camera, "mLastHeight", 600);
		CraftARSDK.getCamera().restartCameraPreview();
		waitFor("larger frames", new Callable<Boolean>() {
			public Boolean call() {
				return StandInEngine.frameWidth == 800;
			}
		});
		// Cleared so that the next result must come from the larger frames.
		answers.clear();
		assertEquals("Poster", nextResults().get(0).getItemName());
		cloud.stopFinding();
		cloud.stopFinding();
		runFor(0);
		// Clearing after runFor(0) discards any answer already on its way at the stop, so the 1500
		// ms window after it must stay empty.
		answers.clear();
		runFor(1500);
		assertTrue(answers.isEmpty());
	}

	@Test
	public void expiredQueuedSearchesAndAnswersWhilePausedAreDropped() throws Exception {
		startRecognition();
		// A negative expiration makes the queued search get dropped, as the empty list after one
		// second shows. The static value is restored in finally so later searches are not
		// affected.
		long expiration = CRSConnect.EXPIRATION_TIME_MILLIS;
		CRSConnect.EXPIRATION_TIME_MILLIS = -1;
		try {
			cloud.searchWithImage(TOKEN, image("poster.png"));
			runFor(1000);
			assertTrue(answers.isEmpty());
		} finally {
			CRSConnect.EXPIRATION_TIME_MILLIS = expiration;
		}
		cloud.startFinding();
		// With finding running and the controller paused, no answer reaches the handler within
		// 1500 ms.
		controller.pause();
		runFor(1500);
		assertTrue(answers.isEmpty());
	}
}
