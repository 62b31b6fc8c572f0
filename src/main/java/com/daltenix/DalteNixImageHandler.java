/*
 * ExampleActivity sends each received image to the cloud search.
 */
package com.daltenix;

/**
 * Receives the pictures taken with DalteNixCamera.takePicture().
 */
public interface DalteNixImageHandler {
	void requestImageReceived(DalteNixImage image);
	void requestImageError(String error);
}
