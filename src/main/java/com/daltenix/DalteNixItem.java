/*
 * Holds an item's fields, parsed from JSON by one of two constructors. A search result wraps the
 * item in an "item" object and adds the image, score, bounding box and a nested tracking object; a
 * collection item carries its fields and a tracking string at the top level. String fields that
 * are absent stay null, and an absent score is 0.
 */
package com.daltenix;

import org.json.JSONObject;

/**
 * An item recognised by the cloud recognition, or an item of an on-device collection.
 */
public class DalteNixItem {

	protected String mUUID;
	protected String mName;
	protected String mUrl;
	protected String mCustom;
	protected String mImageUUID;
	protected double mScore;
	protected JSONObject mBoundingBox;
	/** Base64 tracking data, null when the item has none */
	protected String mTrackingDataField;

	/**
	 * Parses one entry of a search response: "item" (uuid, name, url, custom), "image",
	 * "score", "bbox" and "tracking" (data, version).
	 */
	public DalteNixItem(JSONObject searchResult) throws CraftARSDKException {
		// A result without the item object throws code 1 instead of building an item with no
		// fields.
		JSONObject item = searchResult.optJSONObject(ConfCRSConnect.KEY_ITEM);
		if (item == null) {
			throw new CraftARSDKException(1, "Search result has no item");
		}
		readItemFields(item);
		JSONObject image = searchResult.optJSONObject(ConfCRSConnect.KEY_IMAGE);
		if (image != null) {
			mImageUUID = image.optString(ConfCRSConnect.KEY_IMAGE_UUID, null);
		}
		mScore = searchResult.optDouble(ConfCRSConnect.KEY_SCORE, 0);
		mBoundingBox = searchResult.optJSONObject(ConfCRSConnect.KEY_BBOX);
		mTrackingDataField = trackingDataOf(searchResult);
	}

	/**
	 * Parses an item of a collection: uuid, name, url, custom and the Base64 "tracking" data.
	 */
	public DalteNixItem(DalteNixCollection collection, JSONObject itemJSON) {
		readItemFields(itemJSON);
		// Here tracking is a plain string, not the nested object that trackingDataOf reads, and an
		// empty string is kept as it is.
		mTrackingDataField = itemJSON.optString(ConfCRSConnect.KEY_TRACKING, null);
	}

	private void readItemFields(JSONObject item) {
		mUUID = item.optString(ConfCRSConnect.KEY_ITEM_UUID, null);
		mName = item.optString(ConfCRSConnect.KEY_ITEM_NAME, null);
		mUrl = item.optString(ConfCRSConnect.KEY_ITEM_URL, null);
		mCustom = item.optString(ConfCRSConnect.KEY_ITEM_CUSTOM, null);
	}

	private static String trackingDataOf(JSONObject searchResult) {
		JSONObject tracking = searchResult.optJSONObject(ConfCRSConnect.KEY_TRACKING);
		if (tracking == null) {
			return null;
		}
		// Example: an empty data string and a missing tracking object both give null, so
		// getItemTypeFromJSONObject returns 0 for either.
		String data = tracking.optString(ConfCRSConnect.KEY_TRACKING_DATA, "");
		return data.isEmpty() ? null : data;
	}

	/**
	 * @return 1 for a search result that carries tracking data (an AR item), 0 otherwise
	 */
	static int getItemTypeFromJSONObject(JSONObject searchResult) {
		return trackingDataOf(searchResult) != null ? 1 : 0;
	}

	public String getItemId() {
		return mUUID;
	}

	public String getItemName() {
		return mName;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getCustom() {
		return mCustom;
	}

	public String getImageId() {
		return mImageUUID;
	}

	public double getScore() {
		return mScore;
	}

	public JSONObject getBoundingBox() {
		return mBoundingBox;
	}

	String getTrackingDataField() {
		return mTrackingDataField;
	}
}
