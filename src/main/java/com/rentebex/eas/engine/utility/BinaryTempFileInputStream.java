/*
 * Streams a file's raw bytes unchanged and deletes the file when the stream is closed; closing
 * first releases the handle before deletion is attempted.
 */
package com.rentebex.eas.engine.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;

public class BinaryTempFileInputStream extends FilterInputStream {

	private File mFile;
	
	public BinaryTempFileInputStream(File file) throws FileNotFoundException {
		super(new FileInputStream(file));
		mFile = file;
	}
	
	@Override
	public void close() throws IOException {
		// delete file if it exists 
		super.close();
		if (mFile.exists()) {
			mFile.delete();
		}
	}
}
