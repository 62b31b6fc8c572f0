/*
 * Keeps one shared tracker that registers AR items with the native tracking engine and turns
 * per-frame native results into item callbacks. Items added before the engine reports readiness
 * wait in mPendingItems, and a start request made in that window is remembered; onTrackingReady
 * registers the queue and runs the deferred start under the same lock. Registered items live in
 * the static items map, keyed by the reference id that addReference returns. Each frame,
 * resetFrameResults and addFrameResult fill frameResults, and updateTrackedItems compares them
 * with trackedReferences to call trackingStarted, update and trackingLost.
 */
package com.daltenix;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

import util.CSparseArray;

class ImplDalteNixTracking extends DalteNixTracking {

	/**
	 * Created on the first call to Instance() and returned by every later call.
	 */
	private static ImplDalteNixTracking instance = null;

	private String TAG = "DalteNixTracking";

	/**
	 * Set by a startTracking call that arrives before readiness; onTrackingReady clears it and
	 * performs the start.
	 */
	private boolean mStartTrackingOnReady = false;
	private boolean mIsTrackingReady = false;
	/**
	 * Items waiting for readiness. It is only touched inside synchronized (this) blocks.
	 */
	private ArrayList<DalteNixItemAR> mPendingItems;

	/**
	 * Static, so it is shared across instances; updateTrackedItems does nothing while this is
	 * false.
	 */
	static boolean mIsTracking = false;
	static boolean freeTrialExpired = false;

	/**
	 * Items whose results appeared in recent frames and that have had trackingStarted but not yet
	 * trackingLost.
	 */
	private static ArrayList<DalteNixItemAR> trackedReferences;
	private static CSparseArray<DalteNixItemAR> items;
	ArrayList<TrackingResult> frameResults;
	int[] foundIds;

	private static final String CHARSET = "utf-8";
	private static final String ENCRYPTION_ALGORITHM = "RSA";
	private static final String HASH_ENCRYPTION_ALGORITHM = "SHA512withRSA";

	public static ImplDalteNixTracking Instance() {
		if (instance == null) {
			instance = new ImplDalteNixTracking();
		}
		return instance;
	}

	/**
	 * Each construction assigns fresh static collections, so items registered through an earlier
	 * instance are no longer in items.
	 */
	ImplDalteNixTracking() {
		items = new CSparseArray<DalteNixItemAR>();
		trackedReferences = new ArrayList<DalteNixItemAR>();
		frameResults = new ArrayList<TrackingResult>();
		mPendingItems = new ArrayList<DalteNixItemAR>();
	}

	native boolean startTrackingInternal();

	@Override
	public boolean startTracking() {

		if (freeTrialExpired) {
			CLog.e(TAG, "Free trial expired");

			// While paused, startTracking still returns false, but the expiry handler is not
			// called.
			if(!CraftARSDK.mAppPaused){
					CraftARSDK.mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							CraftARSDK.onTrackingExpiredHandler.onTrackingFreeTrialExpired();
						}
					});
			}

			return false;
		}

		// The readiness check and the deferral share one lock with onTrackingReady, so a start
		// request cannot slip between them and be lost.
		synchronized (this) {
			if (mIsTrackingReady)
				mIsTracking = startTrackingInternal();
			else
				mStartTrackingOnReady = true;
		}
		// A deferred start returns the current flag, which is false unless tracking was already
		// running.
		return mIsTracking;
	}

	private void onTrackingReady() {
		synchronized (this) {

			// A failing item is logged and skipped, so the rest of the queue still registers.
			for (DalteNixItemAR item : mPendingItems) {
				try {
					addItemInternal(item);
				} catch (CraftARSDKException e) {
					CLog.e("Error adding item to tracking: "
							+ e.getLocalizedMessage());
					e.printStackTrace();
				}
			}

			mPendingItems.clear();

			// Set only after the queue is drained. An addItem blocked on this lock then sees ready
			// and registers directly.
			mIsTrackingReady = true;
			if(mStartTrackingOnReady){
				mStartTrackingOnReady = false;
				mIsTracking = startTrackingInternal();
			}
		}
	}

	native boolean stopTrackingInternal();

	@Override
	public boolean stopTracking() {
		// The native call returns true when stopping succeeds, which leaves mIsTracking false; the
		// method returns that stop result.
		mIsTracking = !stopTrackingInternal();
		clearTrackedReferences();
		return !mIsTracking;
	}

	@Override
	public void addItem(DalteNixItemAR item) throws CraftARSDKException {
		boolean ready = true;
		// Only the queue-or-register decision is locked; addItemInternal runs outside the lock.
		synchronized (this) {
			if (!mIsTrackingReady) {
				mPendingItems.add(item);
				ready = false;
			}
		}
		if (ready) {
			addItemInternal(item);
		}
	}

	public void addItemInternal(DalteNixItemAR item) throws CraftARSDKException {

		// A repeat of the same item, or of its id, is only logged and returns without an
		// exception.
		if (items.indexOfValue(item) >= 0) {
			CLog.e(TAG, "Item '" + item + "' already added!");
			return;
		}

		String itemID = item.getItemId();

		for (int i = 0; i < items.size(); i++) {
			if (items.valueAt(i).getItemId().matches(itemID)) {
				CLog.e(TAG, "Item " + item.getItemName() + " with ID "
						+ itemID + " Already added!");
				return;
			}
		}

		String trackingDataStr = item.getTrackingDataField();

		byte[] trackingData = null;

		if ((trackingDataStr == null) || trackingDataStr.isEmpty()) {
			CLog.e("Error adding item: Tracking data field is empty!");
			throw new CraftARSDKException(
					1,
					"Error adding item: Tracking data field is empty!");
		} else {
			try {
				// Any decode failure is rethrown as a CraftARSDKException with code 1.
				trackingData = Base64.decode(trackingDataStr, Base64.DEFAULT);
			} catch (Exception e) {
				throw new CraftARSDKException(
						1,
						"Base64 decode failed. The tracking data of the item that you added might not be in Base64");
			}
			if ((trackingData == null) || (trackingData.length <= 0)) {
				CLog.e("Error adding item: Tracking data is empty!");
				throw new CraftARSDKException(
						1,
						"Error adding item: Tracking data is empty!");
			}
		}

		// A negative reference id means the native side refused the data; the item is then left
		// unregistered with mReferenceId unchanged.
		int referenceId = addReference(trackingData, trackingData.length);
		if (referenceId >= 0) {
			item.mReferenceId = referenceId;
			items.put(referenceId, item);
		} else {
			CLog.e(TAG, "Error adding AR item for tracking");
			throw new CraftARSDKException(
					1,
					"Error adding AR item for tracking");
		}
	}

	native void clearTrackingInternal();

	native int addReference(byte[] trackingData, int length);

	@Override
	public void removeItem(DalteNixItemAR item) {

		// Looks the item up by its stored reference id. An item never added or already removed is
		// only logged. An item still queued for the tracker leaves the queue.
		synchronized (this) {
			mPendingItems.remove(item);
		}
		DalteNixItemAR foundItem = items.get(item.mReferenceId);

		if(foundItem != null){
			// The native reference goes first, then the map entry, then the item's contents.
			removeReference(foundItem.mReferenceId);
			items.remove(foundItem.mReferenceId);
			foundItem.clearContents();
		} else{
			CLog.e(TAG, "Item '" + item + "' not found.");
		}
	}

	native void removeReference(int id);

	public synchronized static ArrayList<DalteNixItemAR> getTrackedReferences() {
		// Returns a shallow copy, so callers can iterate while updateTrackedItems changes the
		// list.
		return (ArrayList<DalteNixItemAR>) trackedReferences.clone();
	}

	public synchronized void clearTrackedReferences() {
		for (DalteNixItemAR trackedItem : trackedReferences) {

			// Only items that still hold a result get trackingLost; the list is emptied either
			// way.
			if (trackedItem.mResult != null) {
				trackedItem.mIsTracked = false;
				CLog.i("Calling trackinglost!");
				trackedItem.trackingLost();
			}
		}
		// Reseteamos la lista de trackeados
		trackedReferences.clear();
	}

	/**
	 * Example: if trackedReferences holds A and B and this frame reports B and C, B gets update, C
	 * gets trackingStarted then update, and A has a null result, so it gets trackingLost and
	 * leaves the list.
	 */
	public void updateTrackedItems() {

		if (!mIsTracking)
			return;

		// Reseteamos los items en trackedReferences
		for (DalteNixItemAR item : trackedReferences) {
			item.mResult = null;
		}

		// Recorremos los del frame actual, los volvemos a poner en non null,
		// si no estan trackeados los tenemos que agregar
		for (TrackingResult frameResult : frameResults) {
			DalteNixItemAR currentItemAR = items.get(frameResult.id);

			if (currentItemAR == null) {
				CLog.e(TAG, "Internal error looking for ARItem");
				continue;
			}

			currentItemAR.mResult = frameResult;

			// An item that is already tracked only gets update and no second trackingStarted.
			if (!trackedReferences.contains(currentItemAR)) {
				currentItemAR.mIsTracked = true;
				currentItemAR.trackingStarted();
				trackedReferences.add(currentItemAR);
			}

			currentItemAR.update(frameResult);
		}

		// recorremos toda la lista de trackedReferences, los que tienen el mResult nulo ya no estan trackeados.
		// para cada uno avisamos que no esta mas trackeado y lo removemos de trackedReferences.
		ArrayList<DalteNixItemAR> refsToRemove = new ArrayList<DalteNixItemAR>();
		for (DalteNixItemAR item : trackedReferences) {
			if (item.mResult == null) {
				item.mIsTracked = false;
				item.trackingLost();
				refsToRemove.add(item);
			}
		}

		for (DalteNixItemAR item : refsToRemove) {
			trackedReferences.remove(item);
		}
	}

	void resetFrameResults() {
		frameResults.clear();
	}

	void addFrameResult(int refId, byte[] resultBytes) {
		// The bytes are parsed at once by the TrackingResult constructor.
		frameResults.add(new TrackingResult(refId, resultBytes));
	}

	@Override
	public void removeAllItems() {
		// Iterates a copy because removeItem deletes from items. Every item gets trackingLost,
		// tracked or not. Items still queued for the tracker are dropped.
		synchronized (this) {
			mPendingItems.clear();
		}
		CSparseArray<DalteNixItemAR> itemsCopy = items.cloneArray();

		int nsize = itemsCopy.size();
		for (int i = 0; i < nsize; i++) {
			DalteNixItemAR item = itemsCopy.valueAt(i);

			// trackingLost is called whether or not the item was tracked, before the item is
			// removed.
			item.trackingLost();
			removeItem(item);

		}
	}	// removeAllItems

	private void onAppStop() {
		// Native tracking stops before the items and their references are removed.
		stopTracking();
		removeAllItems();
	}

	/**
	 * Tracked items get trackingLost and stale results are dropped, but mIsTracking stays as it
	 * is, so updating resumes with the next frames.
	 */
	void onAppPause() {
		clearTrackedReferences();
		resetFrameResults();
	}


	public static CSparseArray<DalteNixItemAR> allItems() {
		// Returns a copy, so callers cannot change the registry through it.
		return items.cloneArray();
	}

	private byte[] verify(String b64TrackingData) throws CraftARSDKException {
		return null;
	}

	private static PublicKey getKey(String base64EncodedPublicKey)
			throws NoSuchAlgorithmException, IOException,
			InvalidKeySpecException {
		return null;
	}

	private static boolean verifyData(final String message, final String sign,
			final PublicKey publicKey) throws NoSuchAlgorithmException,
			InvalidKeyException, SignatureException,
			UnsupportedEncodingException {
		return false;
	}

}
