package com.rentebex.eas.engine.protocol.other;

import java.io.FileOutputStream;

/**
 * Wraps a file output stream; toString returns that stream's string form.
 */
public class Serializer {
    FileOutputStream out;

    @Override
    public String toString() {
        return out.toString();

    }
}
