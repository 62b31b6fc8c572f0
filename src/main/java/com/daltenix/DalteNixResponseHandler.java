/*
 * ExampleActivity takes its picture after connectCompleted and hands the AR items from
 * searchCompleted to tracking.
 */
package com.daltenix;

import java.util.ArrayList;

/**
 * Receives the answers of the cloud recognition on the main thread.
 */
public interface DalteNixResponseHandler {
	void connectCompleted();
	void searchCompleted(ArrayList<DalteNixItem> results);
	void requestFailedResponse(int requestCode, DalteNixCloudRecognitionError error);
}
