/*
 * Delegates the encryption check, database setup and stream wrapping to the platform
 * EncryptionManager obtained in the constructor. Construction failures propagate, so
 * EncryptionHelper.getInstance can fall back to the pass-through helper. Failures in later calls
 * are logged and absorbed: the stream methods return the stream they were given, and startDbConn
 * only prints the error.
 */
package com.motorola.email.mmi.encryption;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.motorola.android.encryption.EncryptionException;
import com.motorola.android.encryption.EncryptionKeyException;
import com.motorola.android.encryption.EncryptionManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementation of EncryptionHelper
 */
class EncryptionHelperImpl extends EncryptionHelper {

    private EncryptionManager mEncryptionManager;

    /**
     * EncryptionException is logged and rethrown; any other throwable from getInstance propagates
     * unlogged through the throws Throwable clause.
     */
    public EncryptionHelperImpl(Context context) throws Throwable {
        try {
            this.mEncryptionManager = EncryptionManager.getInstance(context);
        } catch (EncryptionException ee) {
            Log.e("EncryptionHelperImpl", "Initialization failed.", ee);
            throw ee;
        }
    }

    @Override
    final public boolean isEncryptionEnabled() {
        // The check is made for a fixed package name, not the caller's, and the result is logged
        // on every call.
        boolean result = mEncryptionManager.isAppEncryptionEnabled("com.motorola.motoemail");
        Log.i("EncryptionHelperImpl", "isEncryptionEnabled " + result);
        return result;
    }

    @Override
    final public void startDbConn(final SQLiteOpenHelper database) {
        try {
            // Errors are printed and not rethrown, so the caller cannot tell from this method
            // whether the connection was set up.
            mEncryptionManager.startDbConn(database);
        } catch (EncryptionException ee) {
            ee.printStackTrace();
        } catch (EncryptionKeyException eke) {
            eke.printStackTrace();
        }
    }

    @Override
    final public OutputStream getEncryptedOutputStream(final FileOutputStream os) {
        // Starts as the original stream, so a failure leaves the caller writing to the plain file
        // stream instead of receiving null.
        OutputStream result = os;
        try {
            result = mEncryptionManager.getEncryptedOutputStream(os);
        } catch (EncryptionException ee) {
            Log.w("EncryptionHelperImpl", "Failed to get encrypted output stream.", ee);
        } catch (EncryptionKeyException eke) {
            Log.w("EncryptionHelperImpl", "Failed to get encrypted output stream.", eke);
        }
        return result;
    }

    @Override
    final public InputStream getEncryptedInputStream(final FileInputStream is) {
        // Same fallback as the output path: on either exception the plain input stream is
        // returned.
        InputStream result = is;
        try {
            result = mEncryptionManager.getEncryptedInputStream(is);
        } catch (EncryptionException ee) {
            Log.w("EncryptionHelperImpl", "Failed to get encrypted input stream.", ee);
        } catch (EncryptionKeyException eke) {
            Log.w("EncryptionHelperImpl", "Failed to get encrypted input stream.", eke);
        }
        return result;
    }
}
