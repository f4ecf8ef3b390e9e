package com.android.emailcommon.internet;

import com.android.emailcommon.TempDirectory;
import com.android.emailcommon.mail.Body;
import com.android.emailcommon.mail.MessagingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decoded content kept in a file of the temp directory. The stream from getInputStream deletes
 * the file when it is closed, so the content is read once.
 */
public class BinaryTempFileBody implements Body {
    private File mFile;

    /** A stream to write the decoded content to; close it before reading. */
    public OutputStream getOutputStream() throws IOException {
        mFile = File.createTempFile("body", null, TempDirectory.getTempDirectory());
        mFile.deleteOnExit();
        return new FileOutputStream(mFile);
    }

    public InputStream getInputStream() throws MessagingException {
        try {
            final File file = mFile;
            return new FileInputStream(file) {
                @Override
                public void close() throws IOException {
                    super.close();
                    file.delete();
                }
            };
        } catch (IOException e) {
            throw new MessagingException("Unable to open body", e);
        }
    }
}
