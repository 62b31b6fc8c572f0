/*
 * A callback for an activity when opening the camera fails.
 */
package cc.midevia;

/**
 * Implemented by an activity that wants to know when the camera could not be opened.
 */
public interface OFCameraActivity {
	public void onCameraOpenFailed();
}
