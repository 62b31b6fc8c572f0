/*
 * The folder path is built once in the constructor from the on-device manager's root, and an
 * online collection never touches the manager. Items are created through the factory passed to
 * getItem.
 */
package com.daltenix;

import org.json.JSONObject;

/**
 * A collection of items. An on-device collection is a folder under the collections root holding
 * each item's tracking data as "<uuid>.ctf"; an online collection has no folder and its items
 * carry their tracking data.
 */
public class DalteNixCollection {
	private final String mLocalPath;
	private final String mPublicKey;

	/**
	 * @param folderName folder of an on-device collection under the collections root, or null
	 *                   for an online collection
	 * @param publicKey  the collection's public key
	 */
	public DalteNixCollection(String folderName, String publicKey) {
		mLocalPath = (folderName == null) ? null
				: DalteNixOnDeviceCollectionManager.Instance().collectionsRoot + "/" + folderName;
		mPublicKey = publicKey;
	}

	/** @return the collection's folder, null for an online collection */
	public String getLocalPath() {
		return mLocalPath;
	}

	public String getPublicKey() {
		return mPublicKey;
	}

	/**
	 * Builds one item of this collection with the given item factory.
	 */
	public DalteNixItem getItem(DalteNixItemFactory itemFactory, JSONObject itemJSON) {
		return itemFactory.getItem(this, itemJSON);
	}
}
