/*
 * Reports encryption as disabled, ignores database connections and returns the given streams
 * unchanged, so callers can use one code path either way.
 */
package com.motorola.email.mmi.encryption;

import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Dummy implementation of EncryptionHelper
 */
class EncryptionHelperDummy extends EncryptionHelper {

    @Override
    public boolean isEncryptionEnabled() {
        return false;
    }

    @Override
    public void startDbConn(final SQLiteOpenHelper database) {}

    @Override
    public OutputStream getEncryptedOutputStream(final FileOutputStream os) {
        // Returns the same object, so closing the result closes the file stream itself.
        return os;
    }

    @Override
    public InputStream getEncryptedInputStream(final FileInputStream is) {
        return is;
    }
}
