/*
 * Chooses, once per process, between a helper backed by the platform encryption manager and a
 * pass-through one, depending on whether the manager class can be loaded. The chosen instance is
 * cached in a static field and returned on every later call, so it keeps the context from the
 * first call.
 */
package com.motorola.email.mmi.encryption;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Checks if the app is encrypted or not.
 */
public abstract class EncryptionHelper {

    private static EncryptionHelper sInstance;

    public static EncryptionHelper getInstance(final Context context) {
        if (sInstance != null) {
            return sInstance;
        }

        // Any Throwable here selects the pass-through helper, including a failure thrown by
        // EncryptionHelperImpl's constructor.
        try {
            Class.forName("com.motorola.android.encryption.EncryptionManager");
            // Encryption is supported.
            sInstance = new EncryptionHelperImpl(context);
        } catch (Throwable e) {
            sInstance = new EncryptionHelperDummy();
        }
        return sInstance;
    }

    abstract public boolean isEncryptionEnabled();
    abstract public void startDbConn(final SQLiteOpenHelper database);
    abstract public OutputStream getEncryptedOutputStream(final FileOutputStream os);
    abstract public InputStream getEncryptedInputStream(final FileInputStream is);
}
