/*
 * Turns a picture into the small JPEG used for queries, and strips EXIF segments from JPEG bytes.
 * processPicture scales a bitmap, or a decoded file, so its short side is QUERY_SHORT_SIDE with
 * the aspect ratio kept, then compresses it at JPEG_QUALITY into a new stream.
 * removeEXIFfromJpegByteArray walks the marker segments of a JPEG and copies all of them except
 * APP1. The lazy singleton only holds a context.
 */
package com.daltenix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Prepares query images: scaled so that the short side is 240 px and encoded as JPEG 75.
 */
class UtilsImage {
	static final int QUERY_SHORT_SIDE = 240;
	static final int JPEG_QUALITY = 75;

	private static UtilsImage instance = null;
	private Context mContext;

	static synchronized UtilsImage Instance() {
		if (instance == null) {
			instance = new UtilsImage();
		}
		return instance;
	}

	void setContext(Context context) {
		mContext = context;
	}

	/** @return the processed picture, or null when the file cannot be decoded */
	static ByteArrayOutputStream processPicture(String imagePath) {
		return processPicture(BitmapFactory.decodeFile(imagePath));
	}

	/** @return the processed picture, or null when there is no bitmap */
	static ByteArrayOutputStream processPicture(Bitmap image) {
		if (image == null) {
			return null;
		}
		int width = image.getWidth();
		int height = image.getHeight();
		// Same scaling as the camera pictures: the short side becomes 240.
		float ratioSize = (float) Math.max(width, height) / (float) Math.min(width, height);
		if (width <= height) {
			width = QUERY_SHORT_SIDE;
			height = (int) (width * ratioSize);
		} else {
			height = QUERY_SHORT_SIDE;
			width = (int) (height * ratioSize);
		}
		// Filtering is off, so scaled pixels are picked from the source rather than blended.
		Bitmap scaled = Bitmap.createScaledBitmap(image, width, height, false);
		ByteArrayOutputStream processed = new ByteArrayOutputStream();
		scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, processed);
		return processed;
	}

	/**
	 * Copies a JPEG without its APP1 (EXIF) segments.
	 */
	static ByteArrayOutputStream removeEXIFfromJpegByteArray(byte[] jpeg) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length);
		out.write(jpeg, 0, 2); // SOI
		int pos = 2;
		// Segments up to the start of scan carry a 2-byte length after their marker.
		while (pos + 4 <= jpeg.length && (jpeg[pos] & 0xff) == 0xff) {
			int marker = jpeg[pos + 1] & 0xff;
			if (marker == 0xda) {
				break;
			}
			// The length counts its own two bytes but not the marker, so a segment spans 2 +
			// length bytes; an APP1 with length 4 spans six bytes and is skipped whole.
			int length = ((jpeg[pos + 2] & 0xff) << 8) | (jpeg[pos + 3] & 0xff);
			if (marker != 0xe1) {
				out.write(jpeg, pos, 2 + length);
			}
			pos += 2 + length;
		}
		// The start of scan, the entropy data, and anything after a non-marker byte or a tail
		// shorter than four bytes are copied unchanged.
		out.write(jpeg, pos, jpeg.length - pos);
		return out;
	}
}
