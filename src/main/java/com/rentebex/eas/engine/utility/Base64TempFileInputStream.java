/*
 * Decodes Base64 text from a file as the stream is read, and deletes the file on close. Calling
 * expire() first sets a flag and then closes, so the file is kept.
 */
package com.rentebex.eas.engine.utility;

import android.util.Base64InputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;

public class Base64TempFileInputStream extends FilterInputStream {

	private File mFile;
	private boolean mExpire;
	
	
	public Base64TempFileInputStream(File file) throws FileNotFoundException {
		super(new Base64InputStream(new FileInputStream(file), 0));
		mFile = file;
		mExpire = false;
	}
	
	public void expire() throws IOException {
		mExpire = true;
		close();
	}
	
	@Override
	public void close() throws IOException {
		// delete file if it isn't an expired file and exists 
		super.close();
		// The stream is closed before deletion, so the file handle is released whether the file is
		// kept or removed.
		if (!mExpire && mFile.exists()) {
			mFile.delete();
		}
	}
}
