package com.daltenix;

/**
 * Progress and load callbacks for a 3D model content. Each callback passes the model it reports
 * on.
 */
public interface DalteNixContentDownloadProgressHandler {
	void onDownloadProgress(DalteNixTrackingContent self, double progress);
	void onDownloadFinished(DalteNixTrackingContent self);
	void onContentLoaded(DalteNixTrackingContent self);
	void onContentLoadFailed(DalteNixTrackingContent self);
}
