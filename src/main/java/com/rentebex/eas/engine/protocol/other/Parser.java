package com.rentebex.eas.engine.protocol.other;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Streaming WBXML reader for large responses. A tag is (code page << 6) | token, e.g. 5 is
 * AirSync Sync and 182 Email MIMEData. Subclasses walk the document with nextTag, read values
 * with getValue/getValueInt, and may send big inline strings elsewhere by overriding
 * readInlineLimitedString.
 */
public abstract class Parser {
    public static final int START_DOCUMENT = 0;
    public static final int START = 2;
    public static final int END = 3;
    public static final int END_DOCUMENT = 3;
    public static final int TEXT = 4;

    private static final int SWITCH_PAGE = 0x00;
    private static final int TOKEN_END = 0x01;
    private static final int STR_I = 0x03;
    private static final int OPAQUE = 0xC3;

    private final InputStream mIn;
    private int mPage;
    private int[] mStack = new int[32];
    private int mDepth;
    private boolean mNoContent;
    private int mType;
    private String mText;
    private boolean mEof;
    /** Bytes of OPAQUE data still to hand out through read(), -1 when none. */
    private int mOpaqueLeft = -1;

    /** The tag of the last start or end tag read. */
    public int tag;

    public Parser(InputStream in) throws IOException {
        mIn = in;
        readByte(); // version
        int publicId = readInt();
        if (publicId == 0) readInt();
        readInt(); // charset
        int stringTableLength = readInt();
        for (int i = 0; i < stringTableLength; i++) readByte();
    }

    /** Parses the whole document; true when it was understood. */
    public abstract boolean parse() throws IOException;

    /**
     * Next raw byte of the stream, -1 at its end. While readInlineLimitedString takes OPAQUE data,
     * its bytes come out here followed by a 0, as an inline string's would.
     */
    protected int read() throws IOException {
        if (mOpaqueLeft == 0) {
            mOpaqueLeft = -1;
            return 0;
        }
        if (mOpaqueLeft > 0) mOpaqueLeft--;
        return mIn.read();
    }

    private int readByte() throws IOException {
        int b = read();
        if (b == -1) throw new EofException();
        return b;
    }

    private int readInt() throws IOException {
        int b, v = 0;
        do {
            b = readByte();
            v = (v << 7) | (b & 0x7f);
        } while ((b & 0x80) != 0);
        return v;
    }

    /** An inline string, up to its 0 byte, as UTF-8 text. */
    protected String readInlineString() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(256);
        int b;
        while ((b = readByte()) != 0) out.write(b);
        return out.toString("UTF-8");
    }

    /**
     * An inline string (or OPAQUE data) read for getValue(…, true); subclasses may store it and
     * return a path.
     */
    protected String readInlineLimitedString() throws IOException {
        return readInlineString();
    }

    private int nextToken(boolean limited, boolean opaqueAsText) throws IOException {
        if (mNoContent) {
            mNoContent = false;
            tag = mStack[mDepth--];
            return mType = END;
        }
        int id = read();
        if (id == -1) {
            mEof = true;
            return mType = END_DOCUMENT;
        }
        while (id == SWITCH_PAGE) {
            mPage = readByte() << 6;
            id = readByte();
        }
        switch (id) {
            case TOKEN_END:
                tag = mStack[mDepth--];
                return mType = END;
            case STR_I:
                mText = limited ? readInlineLimitedString() : readInlineString();
                return mType = TEXT;
            case OPAQUE: {
                int len = readInt();
                if (limited) {
                    mOpaqueLeft = len;
                    mText = readInlineLimitedString();
                    while (mOpaqueLeft > 0) {
                        mOpaqueLeft--;
                        if (mIn.read() == -1) throw new EofException();
                    }
                    mOpaqueLeft = -1;
                    return mType = TEXT;
                }
                byte[] data = new byte[len];
                for (int i = 0; i < len; i++) data[i] = (byte) readByte();
                mText = opaqueAsText ? new String(data, "UTF-8")
                        : android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
                return mType = TEXT;
            }
            default:
                tag = mPage | (id & 0x3f);
                mNoContent = (id & 0x40) == 0;
                if (++mDepth == mStack.length) {
                    int[] grown = new int[mDepth * 2];
                    System.arraycopy(mStack, 0, grown, 0, mDepth);
                    mStack = grown;
                }
                mStack[mDepth] = tag;
                return mType = START;
        }
    }

    /**
     * Returns the next start tag, or END when endingTag ends (END_DOCUMENT when endingTag is
     * START_DOCUMENT and the document ends).
     */
    public int nextTag(int endingTag) throws IOException {
        while (true) {
            int type = nextToken(false, true);
            if (type == START) return tag;
            if (mEof) {
                if (endingTag == START_DOCUMENT) return END_DOCUMENT;
                throw new EofException();
            }
            if (type == END && tag == endingTag) return END;
        }
    }

    /** Skips the rest of the current element, children included. */
    public void skipTag() throws IOException {
        int depth = mDepth;
        while (true) {
            int type = nextToken(false, true);
            if (mEof) throw new EofException();
            if (type == END && mDepth < depth) return;
        }
    }

    /**
     * Text of the current element ("" when empty), leaving the parser after its end tag. Opaque
     * data becomes text when asText is set, base64 otherwise; limited sends an inline string
     * through readInlineLimitedString.
     */
    public String getValue(boolean asText, boolean limited) throws IOException {
        int depth = mDepth;
        String value = null;
        while (true) {
            int type = nextToken(limited && value == null, asText);
            if (mEof) throw new EofException();
            if (type == TEXT && value == null) value = mText;
            if (type == END && mDepth < depth) return value == null ? "" : value;
        }
    }

    /** The current element's value as an int; 0 when empty or not a number. */
    public int getValueInt() throws IOException {
        String v = getValue(false, false).trim();
        try {
            return v.length() == 0 ? 0 : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
