/*
 * Static access to one shared EncryptionManager for the email package. initialize must run before
 * any other call; until it succeeds, getEncryptionManager throws. Each wrapper except startDbConn
 * catches that failure and falls back: key status 0, encryption reported off, or the original
 * unencrypted stream returned. startDbConn passes its exceptions on to the caller.
 */
package com.motorola.email.encryption;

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

public final class EncryptionHelper {

    public static final String LOG_TAG = "EncryptionHelper";

    public static final int STATUS_KEY_READY = 1;

    public static final String DEVICE_UNLOCKED = "com.motorola.android.encryption.DEVICE_FIRST_UNLOCKED";
    
    public static final String EMAIL_ENCRYPTION_PKG = "com.motorola.motoemail";

    public static final String EMAIL_ENCRYPTION_UI_PKG = "com.motorola.motoemail";

    /**
     * Stays null until initialize succeeds; it is read and written only under the class lock,
     * through the two synchronized methods.
     */
    private static EncryptionManager sEncryptionManager;

    public static final int getKeyStatus() {
        // Returned unchanged, as 0, when the helper is uninitialized or the manager throws.
        int keyStatus = 0;

        try {
            keyStatus = getEncryptionManager().getKeyStatus(EMAIL_ENCRYPTION_PKG);
        } catch (EncryptionException ee) {
            Log.w(LOG_TAG, "getKeyStatus() failed. Returning STATUS_KEY_NOT_AVAILABLE", ee);
        }

        return keyStatus;
    }

    public static final synchronized void initialize(Context context) {
        // Calls after a successful one do nothing; if getInstance throws, the field stays null and
        // a later call tries again.
        if (sEncryptionManager == null) {
            try {
                sEncryptionManager = EncryptionManager.getInstance(context);
            } catch (EncryptionException ee) {
                Log.e(LOG_TAG, "initialize failed. ");
                ee.printStackTrace();
            }
        }
    }

    public static final boolean isEncryptionEnabled() {
        boolean result = false;

        try {
            result = getEncryptionManager().isAppEncryptionEnabled(EMAIL_ENCRYPTION_PKG);
            Log.i(LOG_TAG, "isEncryptionEnabled " + result);
        } catch (EncryptionException ee) {
            Log.e(LOG_TAG, "isEncryptionEnabled() could not determine if encryption is enabled"
                    + " for this application." , ee);
            result = false;
        }

        return result;
    }

    /**
     * Unlike the other wrappers, this one lets encryption and key failures reach the caller.
     */
    public static final void startDbConn(SQLiteOpenHelper helper) throws EncryptionException, EncryptionKeyException {
        getEncryptionManager().startDbConn(helper);
    }

    public static final OutputStream getEncryptedOutputStream(FileOutputStream fos) {
        // On failure the plain FileOutputStream is returned, and the caller gets no sign that the
        // data will not be encrypted.
        OutputStream os = fos;

        try {
            os = getEncryptionManager().getEncryptedOutputStream(fos);
        } catch (EncryptionException ee) {
            Log.w(LOG_TAG, "Failed to get encrypted output stream.", ee);
        } catch (EncryptionKeyException eke) {
            Log.w(LOG_TAG, "Failed to get encrypted output stream.", eke);
        }

        return os;
    }

    public static final InputStream getEncryptedInputStream(FileInputStream fis) {
        // On failure the plain FileInputStream is returned as is.
        InputStream is = fis;

        try {
            is = getEncryptionManager().getEncryptedInputStream(fis);
        } catch (EncryptionException ee) {
            Log.w(LOG_TAG, "Failed to get encrypted input stream.", ee);
        } catch (EncryptionKeyException eke) {
            Log.w(LOG_TAG, "Failed to get encrypted input stream.", eke);
        }

        return is;
    }

    private static synchronized EncryptionManager getEncryptionManager() throws EncryptionException {
        if (sEncryptionManager == null) {
            // Thrown by every wrapper when initialize has not produced a manager; the callers
            // above catch it.
            throw new EncryptionException("Un-initialized encryption helper.  This is because"
                    + " EncryptionHelper.intialize was never called or because the context"
                    + " specified in initialize() was for an unsupported package name.",
                    100);
        }

        return sEncryptionManager;
    }
}
