package com.daltenix;

/**
 * Progress and load callbacks for a 3D model content. Each callback passes the model it reports
 * on.
 */
public interface DalteNixContentDownloadProgressHandler {
	void onDownloadProgress(DalteNixTrackingContent3dmodel self, double progress);
	void onDownloadFinished(DalteNixTrackingContent3dmodel self);
	void onContentLoaded(DalteNixTrackingContent3dmodel self);
	void onContentLoadFailed(DalteNixTrackingContent3dmodel self);
}
