package com.android.email.mail.transport;

import java.io.OutputStream;

/** Discards what is written and counts the bytes, to size a literal before sending it. */
public class CountingOutputStream extends OutputStream {
    private long mCount;

    public long getCount() {
        return mCount;
    }

    @Override
    public void write(int oneByte) {
        mCount++;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        mCount += len;
    }
}
