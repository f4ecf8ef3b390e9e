/*
 * Filters an output stream so every line end goes out as CRLF: a bare LF gets a CR before it and a
 * bare CR gets an LF after it, using the previous byte remembered across calls.
 */
package com.android.email.mail.transport;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes every line end (bare LF or bare CR) as CRLF. */
public class EOLConvertingOutputStream extends FilterOutputStream {
    private int mLastChar;

    public EOLConvertingOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int oneByte) throws IOException {
        if (oneByte == '\n' && mLastChar != '\r') {
            out.write('\r');
        } else if (oneByte != '\n' && mLastChar == '\r') {
            out.write('\n');
        }
        out.write(oneByte);
        mLastChar = oneByte;
    }

    @Override
    public void flush() throws IOException {
        // A trailing CR can only be completed once no more bytes follow, so flush adds its LF,
        // e.g. "a\r" then flush writes "a\r\n".
        if (mLastChar == '\r') {
            out.write('\n');
            mLastChar = '\n';
        }
        super.flush();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = off; i < off + len; i++) {
            write(b[i]);
        }
    }
}
