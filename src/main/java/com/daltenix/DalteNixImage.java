/*
 * Holds the picture's bytes as a ByteArrayOutputStream, which stays null until
 * setByteArrayOutputStream is called.
 */
package com.daltenix;

import java.io.ByteArrayOutputStream;

/**
 * A JPEG image ready to be searched.
 */
public class DalteNixImage {

	private ByteArrayOutputStream mImage;

	public void setByteArrayOutputStream(ByteArrayOutputStream image) {
		mImage = image;
	}

	public ByteArrayOutputStream getByteArrayOutputStream() {
		return mImage;
	}
}
