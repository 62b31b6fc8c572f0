/*
 * Builds items from JSON: a search result becomes a plain or an AR item depending on the type read
 * from it, while a collection item is built as a plain item.
 */
package com.daltenix;

import org.json.JSONObject;

public class DalteNixItemFactory {
	
	private static final String TAG = "DalteNixItemFactory";

	public DalteNixItem itemFromJSONObject(JSONObject searchResult) throws CraftARSDKException {
		int itemType = DalteNixItem.getItemTypeFromJSONObject(searchResult);
		CLog.v(TAG, "Creating Cloud recognition item");
		switch (itemType) {
			case 0:
				return new DalteNixItem(searchResult);
			case 1:
				return new DalteNixItemAR(searchResult);
			// Any type other than 0 or 1 is logged and gives null, so callers must handle a null
			// item.
			default:
				CLog.e(TAG, "Unknown cloud recognition item type");
				return null;
		}
	}

	/**
	 * Builds an item of a collection from its JSON.
	 */
	protected DalteNixItem getItem(DalteNixCollection collection, JSONObject itemJSON) {
		return new DalteNixItem(collection, itemJSON);
	}
}
