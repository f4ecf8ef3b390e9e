package com.rentebex.eas.engine.protocol.other;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Streaming WBXML writer into a file, for requests carrying a whole message (ComposeMail). Tags
 * are (code page << 6) | token, as read by Parser; a file's content goes out as OPAQUE without
 * being held in memory.
 */
public class Serializer {
    FileOutputStream out;
    private final OutputStream mBuf;
    private int mPage;
    private int mDepth;

    public Serializer(File file) throws IOException {
        out = new FileOutputStream(file);
        mBuf = new BufferedOutputStream(out);
        mBuf.write(new byte[] { 0x03, 0x01, 0x6a, 0x00 });
    }

    private void writeTag(int tag, boolean content) throws IOException {
        int page = tag >> 6;
        if (page != mPage) {
            mBuf.write(0x00);
            mBuf.write(page);
            mPage = page;
        }
        mBuf.write((tag & 0x3f) | (content ? 0x40 : 0));
    }

    private void writeInt(long value) throws IOException {
        byte[] b = new byte[10];
        int i = 0;
        do {
            b[i++] = (byte) (value & 0x7f);
            value >>= 7;
        } while (value != 0);
        while (i > 1) mBuf.write(b[--i] | 0x80);
        mBuf.write(b[0]);
    }

    /** Opens an element with content. */
    public Serializer start(int tag) throws IOException {
        writeTag(tag, true);
        mDepth++;
        return this;
    }

    /** Closes the innermost open element. */
    public Serializer end() throws IOException {
        mBuf.write(0x01);
        mDepth--;
        return this;
    }

    /** An empty element. */
    public Serializer tag(int tag) throws IOException {
        writeTag(tag, false);
        return this;
    }

    /** An element holding text; nothing is written for null. */
    public Serializer data(int tag, String value) throws IOException {
        if (value != null) {
            start(tag);
            mBuf.write(0x03);
            mBuf.write(value.getBytes("UTF-8"));
            mBuf.write(0x00);
            end();
        }
        return this;
    }

    /** An element holding a file's bytes as OPAQUE data. */
    public Serializer dataFile(int tag, File file) throws IOException {
        start(tag);
        mBuf.write(0xC3);
        writeInt(file.length());
        InputStream in = new FileInputStream(file);
        try {
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) mBuf.write(chunk, 0, n);
        } finally {
            in.close();
        }
        return end();
    }

    /** Closes what is still open and the file. */
    public void done() throws IOException {
        while (mDepth > 0) end();
        mBuf.flush();
        mBuf.close();
    }

    @Override
    public String toString() {
        return out.toString();

    }
}
