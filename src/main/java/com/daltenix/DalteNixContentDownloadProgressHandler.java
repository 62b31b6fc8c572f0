/*
 * Callback interface reporting a tracking content's download progress, download completion, and
 * load success or failure.
 */
package com.daltenix;

public interface DalteNixContentDownloadProgressHandler {
	void onDownloadProgress(DalteNixTrackingContent content, double progress);
	void onDownloadFinished(DalteNixTrackingContent content);
	void onContentLoaded(DalteNixTrackingContent content);
	void onContentLoadFailed(DalteNixTrackingContent content);
}
