/*
 * The download first streams into a sibling file named after the output path plus ".download". It
 * is then unpacked or copied into the output path, and that temporary file is deleted whatever the
 * outcome. The handler hears the size from computeSize, a byte count for each chunk read, and
 * exactly one finished call with the success flag, after which the thread's looper quits.
 */
package com.daltenix;

import android.os.HandlerThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

/**
 * Downloads one file on its own thread. computeSize() reports the file's size, startDownloading()
 * streams it to its path with the progress in bytes, unpacks a ".gz" or ".zip" download, reports
 * the end and ends the thread.
 */
class ResourceDownloader extends HandlerThread {

	interface DownloadProgressHandler {
		void onFileSizeDetermined(int id, long sizeInBytes);
		void onDownloadProgress(int id, int numberOfBytes);
		void onDownloadFinished(int resourceType, int id, URL resourceURL, boolean success);
	}

	private final int mResourceType;
	private final int mId;
	private final URL mUrl;
	private final String mOutPath;
	private final DownloadProgressHandler mHandler;

	ResourceDownloader(int resourceType, int id, URL url, String outPath, DownloadProgressHandler handler) {
		super("ResourceDownloader-" + id);
		mResourceType = resourceType;
		mId = id;
		mUrl = url;
		mOutPath = outPath;
		mHandler = handler;
	}

	void computeSize() throws IOException {
		URLConnection connection = mUrl.openConnection();
		// getContentLengthLong gives -1 when the server sends no length, and that value is passed
		// on unchanged.
		long size = connection.getContentLengthLong();
		connection.getInputStream().close();
		mHandler.onFileSizeDetermined(mId, size);
	}

	void startDownloading() throws IOException {
		boolean success = false;
		File download = new File(mOutPath + ".download");
		try {
			copy(mUrl.openStream(), download, true);
			unpack(download, new File(mOutPath));
			success = true;
		} finally {
			// This also runs on failure: the temporary file is removed, onDownloadFinished reports
			// success false, the thread quits, and the IOException still reaches the caller.
			download.delete();
			mHandler.onDownloadFinished(mResourceType, mId, mUrl, success);
			quit();
		}
	}

	private void unpack(File download, File destination) throws IOException {
		String path = mUrl.getPath();
		InputStream in = new FileInputStream(download);
		// The choice goes by the ending of the URL path: ".gz" is decompressed, ".zip" yields only
		// its first entry, and any other path is copied as downloaded.
		if (path.endsWith(".gz")) {
			in = new GZIPInputStream(in);
		} else if (path.endsWith(".zip")) {
			ZipInputStream zip = new ZipInputStream(in);
			// A zip without entries fails instead of writing an empty file.
			if (zip.getNextEntry() == null) {
				zip.close();
				throw new IOException("Empty zip file " + mUrl);
			}
			in = zip;
		}
		// Unpacking reports no progress, so the counts sent cover only the downloaded bytes.
		copy(in, destination, false);
	}

	/** Copies the stream into the file and closes it, with the progress in bytes if asked */
	private void copy(InputStream in, File destination, boolean reportProgress) throws IOException {
		try {
			OutputStream out = new FileOutputStream(destination);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					if (reportProgress) {
						// Each call carries the bytes of this chunk, not a running total: a
						// 20000-byte file read as 8192, 8192 and 3616 bytes gives three calls.
						mHandler.onDownloadProgress(mId, read);
					}
				}
			} finally {
				out.close();
			}
		} finally {
			// The input is closed even when opening the output file fails.
			in.close();
		}
	}
}
