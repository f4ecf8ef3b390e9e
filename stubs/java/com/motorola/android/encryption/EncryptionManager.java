/*
 * Encrypts and decrypts streams for the package that got the manager, under one AES key generated
 * on the first getInstance and held in a static field, so it lasts only for the process.
 * startDbConn merely opens the database writable and does not encrypt it.
 */
package com.motorola.android.encryption;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Stand-in for the device platform's per-app at-rest encryption manager (not available off the
 * device): encryption is on for the package that got the manager, under an AES key kept for the
 * process; an encrypted file starts with its 16-byte IV, then AES/CTR data.
 */
public class EncryptionManager {
    public static final int STATUS_KEY_READY = 1;
    private static SecretKey sKey;
    private final String mPackage;

    private EncryptionManager(String pkg) {
        mPackage = pkg;
    }

    public static synchronized EncryptionManager getInstance(Context context)
            throws EncryptionException {
        if (context == null) {
            throw new EncryptionException("No context", 100);
        }
        try {
            if (sKey == null) {
                sKey = KeyGenerator.getInstance("AES").generateKey();
            }
        } catch (GeneralSecurityException e) {
            throw new EncryptionException(e.getMessage(), 101);
        }
        return new EncryptionManager(context.getPackageName());
    }

    public boolean isAppEncryptionEnabled(String pkg) {
        return mPackage.equals(pkg);
    }

    public int getKeyStatus(String pkg) throws EncryptionException {
        return isAppEncryptionEnabled(pkg) ? STATUS_KEY_READY : 0;
    }

    public void startDbConn(SQLiteOpenHelper helper)
            throws EncryptionException, EncryptionKeyException {
        helper.getWritableDatabase();
    }

    public OutputStream getEncryptedOutputStream(FileOutputStream os)
            throws EncryptionException, EncryptionKeyException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        try {
            os.write(iv);
            return new CipherOutputStream(os, cipher(Cipher.ENCRYPT_MODE, iv));
        } catch (IOException e) {
            throw new EncryptionException(e.getMessage(), 102);
        }
    }

    public InputStream getEncryptedInputStream(FileInputStream is)
            throws EncryptionException, EncryptionKeyException {
        byte[] iv = new byte[16];
        try {
            if (is.readNBytes(iv, 0, 16) != 16) {
                throw new EncryptionKeyException("No IV");
            }
            return new CipherInputStream(is, cipher(Cipher.DECRYPT_MODE, iv));
        } catch (IOException e) {
            throw new EncryptionException(e.getMessage(), 102);
        }
    }

    private static Cipher cipher(int mode, byte[] iv) throws EncryptionException {
        try {
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(mode, sKey, new IvParameterSpec(iv));
            return c;
        } catch (GeneralSecurityException e) {
            throw new EncryptionException(e.getMessage(), 101);
        }
    }
}
