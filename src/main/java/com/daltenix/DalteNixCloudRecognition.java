/*
 * Declares configuration setters, connect, one-shot searches from a DalteNixImage, a file or a
 * bitmap, and the start and stop of continuous finding. ExampleActivity sets the URLs, the handler
 * and the collection token before connect, and searches with the same token once connectCompleted
 * has arrived.
 */
package com.daltenix;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Cloud recognition API returned by CraftARSDK.getCloudRecognition(). Answers reach the
 * DalteNixResponseHandler set with setResponseHandler.
 */
public abstract class DalteNixCloudRecognition {
	public abstract void setCRSConnect(CRSConnect crsConnect);
	public abstract void setRequestBBoxes(boolean value);
	public abstract void setEmbedCustom(boolean value);
	public abstract void setCollectionToken(String token);
	public abstract void setSearchUrl(String url);
	public abstract void setConnectUrl(String url);
	public abstract void setItemsFactory(DalteNixItemFactory itemFactory);
	public abstract void startFinding();
	public abstract void stopFinding();
	public abstract void searchWithImage(String token, DalteNixImage image);
	public abstract void searchWithImage(String token, File image);
	public abstract void searchWithImage(String token, Bitmap image);
	public abstract void connect(String token);
	public abstract void setResponseHandler(DalteNixResponseHandler responseHandler);
	public abstract boolean setFinderFramerate(float rate);
}
