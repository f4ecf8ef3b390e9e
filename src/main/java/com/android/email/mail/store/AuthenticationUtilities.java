package com.android.email.mail.store;

import java.nio.charset.StandardCharsets;

/** Byte helpers of the SASL mechanisms (CRAM-MD5, DIGEST-MD5). */
public class AuthenticationUtilities {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** Lower-case hex of the bytes, in a builder so callers can append or insert. */
    public static StringBuilder encodeHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
        }
        return sb;
    }

    public static byte[] getASCIIBytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
