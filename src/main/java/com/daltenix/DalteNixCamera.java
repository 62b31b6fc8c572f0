package com.daltenix;

/**
 * Camera contract used by the SDK. Set the image handler before takePicture, since pictures are
 * delivered to it.
 */
public abstract class DalteNixCamera
{

	public DalteNixCamera() {}
	
	/**
	 * Set the callback DalteNixImageHandler to the camera. This callback will receive the captured images.
	 * 
	 * @param handler receive captured image
	 */
	public abstract void setImageHandler(DalteNixImageHandler handler);
	
	/**
	 * Takes a picture and passes it to the image handler.
	 * @return true if succesful, false if error
	 */
	public abstract boolean takePicture();
	
	
	/**
	 * Freezes the camera preview.
	 */
	public abstract void freezePreview();
	
	/**
	 * Stops the current preview and restarts it.
	 */
	public abstract void restartCameraPreview();
	
	/**
	 * Sets whether the camera should autofocus on touch.
	 * 
	 * @param enabled Enable autofocus on touch
	 */
	public abstract void setAutoFocusOnTouch(boolean enabled);
	
	/**
	 * Triggers the focus.
	 */
	public abstract void triggerFocus();
}
