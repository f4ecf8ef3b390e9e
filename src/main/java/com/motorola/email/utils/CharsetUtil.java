/*
 * Supplies charsets for decoding: a fixed EUC_KR constant, and a default read from a system
 * property that falls back to the platform default charset.
 */
package com.motorola.email.utils;

import com.motorola.email.mmi.os.MotoSystemProperties;

import java.nio.charset.Charset;

public class CharsetUtil {
    public static final Charset CHARSET_EUC_KR = Charset.forName("EUC_KR");

    public static Charset getDefaultDecodeCharset() {
        return Charset.forName(MotoSystemProperties.get("motorola.decode.charset",
                Charset.defaultCharset().name()));
    }
}
