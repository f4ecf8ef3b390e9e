/*
 * Performs the RSA private-key half of S/MIME: signing, and decrypting a session key, with a key
 * the user installed in KeyChain under an alias. The constructor loads the key and derives its
 * keystore entry name. sign adds PKCS#1 type 1 padding and then runs a raw private-key operation,
 * while decrypt runs the raw operation first and then strips the PKCS#1 padding. Both go through
 * process, which uses a NoPadding Cipher when the key exposes its private exponent and otherwise
 * asks the keystore daemon to sign. Key lookup and crypto failures are reported as a
 * MessagingException with a numeric code and message.
 */
package com.alvonor.emailcommon.smime.impl;

import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.util.Log;

import com.android.emailcommon.mail.MessagingException;
import com.alvonor.emailcommon.smime.interfaces.MotPrivateKeyManager;

import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Private key operations used in the S/MIME process
 *
 */
public class OpenSSLPrivateKeySupport implements MotPrivateKeyManager {
    private static final String TAG = OpenSSLPrivateKeySupport.class.getSimpleName();

    /**
     * Set by the constructor and non-null once it returns; its modulus fixes the block length for
     * padding, and its private exponent picks the processing path.
     */
    private RSAPrivateKey mPrivKey = null;
    /**
     * Keystore daemon entry name; only the daemon path reads it.
     */
    private String mPrivKeyId = null;

    /**
     * Static, so shared by all instances: holds the most recently loaded RSA key whose private
     * exponent is null, and initPrivateKey never clears it.
     */
    private static volatile PrivateKey sPrivateKey = null;

    /**
     * Constructor for OpenSSLPrivateKeySupport. Loads the RSA private key
     * stored in KeyChain under the given alias.
     * A MessagingException is thrown if no private Key available.
     * 
     * @param alias The alias of the key in KeyChain
     * @param context
     * @throws MessagingException
     */
    public OpenSSLPrivateKeySupport(
            final Context context,
            final String alias) throws MessagingException {
        if (alias == null) {
            throw new NullPointerException("alias == null");
        }
        if (context == null) {
            throw new NullPointerException("context == null");
        }
        Log.d(TAG, "Alias: " + alias);

        try {

            // Must run before the null check below: it resets mPrivKey and sets it only for an RSA
            // key, so a missing or non-RSA key ends as "No private key".
            initPrivateKey(context, alias);

            if (mPrivKey == null) {
                // This MessagingException is not caught by the clauses below and reaches the
                // caller unchanged.
                throw new MessagingException(
                        0,
                        "No private key");
            }

            mPrivKeyId = privKeyIdFromAlias(context, alias);

        } catch (KeyChainException e) {
            Log.w(TAG, "KeyChain error for alias " + alias, e);
            // KeyChain failures map to code 105 and interruptions to code 0; both keep the
            // original exception as the cause.
            throw new MessagingException(105, e.getMessage(), e);
        } catch (InterruptedException e) {
            Log.w(TAG, "KeyChain error for alias " + alias, e);
            throw new MessagingException(0, e.getMessage(), e);
        }
    }

    @Override
    public byte[] sign(byte[] data) throws MessagingException {
        Log.d(TAG, "sign: data length=" + data.length);
        // Implements the RSA sign operation:
        // 1- Add PKCS#1 type 1 padding.
        // 2- Apply the raw RSA private key operation to the padded block.

        byte[] padded = RSA_padding_add_PKCS1_type_X(data, (byte) 1);
        // The padded block is exactly the modulus length, so the raw operation receives one full
        // RSA block.
        return process(padded, Cipher.ENCRYPT_MODE);
    }

    @Override
    public byte[] decrypt(byte[] data) throws MessagingException {
        Log.d(TAG, "decrypt: data length=" + data.length);
        // Implements the RSA decrypt operation (privkey)
        // It decrypts the session Key.
        byte[] decrypted = process(data, Cipher.DECRYPT_MODE);
        // The padding check accepts only a block of exactly the modulus length and throws on any
        // other size.
        return RSA_padding_check_PKCS1(decrypted);
    }



    private byte[] process(byte[] data, int cipher_mode) throws MessagingException {

        if (data == null) {
            throw new NullPointerException("data == null");
        }

        /*
         * A key without an exposed private exponent is used through the
         * keystore daemon; otherwise the key is used directly with a Cipher.
         */
        if ((mPrivKey.getPrivateExponent()) == null) {
            // The daemon path always sends a sign request, whatever cipher_mode is; cipher_mode
            // only shapes its error message.
            return process_jb(data, cipher_mode);
        } else {
            return process_ics(data, cipher_mode);
        }

    }

    /**
     * process data with the private key through a raw RSA Cipher
     * @param data Data to be encrypted (sign)
     * @param cipher_mode CipherMode defines mode of encryption (sign)
     * @return encrypted data
     * @throws MessagingException
     */
    private byte[] process_ics(byte[] data, int cipher_mode) throws MessagingException {

        Log.d(TAG, "process_ics: data length=" + data.length);

        try {
            // NoPadding gives the bare RSA primitive, so padding must already be applied (sign) or
            // is removed afterwards by the caller (decrypt).
            Cipher rsa = Cipher.getInstance("RSA/NONE/NoPadding");
            rsa.init(cipher_mode, mPrivKey);

            return rsa.doFinal(data);

        } catch (Exception e) {
            // Security errors
            int exception_code = 0;
            String exception_message = "";
            switch (cipher_mode) {
                case Cipher.ENCRYPT_MODE:
                    exception_code = 103;
                    exception_message = "Error signing with algorithm " + mPrivKey.getAlgorithm();
                    break;
                case Cipher.DECRYPT_MODE:
                    exception_code = 0;
                    exception_message = "Error decrypting with algorithm " + mPrivKey.getAlgorithm();
                    break;
                default:
                    break;
            }
            // Any exception from getInstance, init or doFinal is wrapped here: code 103 for
            // signing, and 0 for decrypting or any other mode.
            throw new MessagingException(exception_code, exception_message, e);
        }

    }

    /**
     * process data through the keystore daemon
     * @param data Data to be encrypted (sign)
     * @param cipher_mode CipherMode defines mode of encryption (sign)
     * @return encrypted data
     * @throws MessagingException
     */
    private byte[] process_jb(byte[] data, int cipher_mode) throws MessagingException {

        Log.d(TAG, "process_jb: data length=" + data.length);

        KeyStore keystore = KeyStore.getInstance();
        // Sends the data under the daemon entry name; null means the request failed, and
        // getLastError holds the reason.
        byte[] ret = keystore.sign(mPrivKeyId, data);

        String exception_message = "";
        if (ret == null) {

            // Security errors
            int exception_code = 0;
            exception_message = "";

            switch (cipher_mode) {
                case Cipher.ENCRYPT_MODE:
                    exception_code = 103;
                    exception_message = "Error signing: ";
                    break;
                case Cipher.DECRYPT_MODE:
                    exception_code = 0;
                    exception_message = "Error decrypting: ";
                    break;
                default:
                    break;
            }

            // If the daemon cannot be reached or its reply is cut short, KeyStore leaves
            // PROTOCOL_ERROR, so the message ends in "Protocol error".
            switch (keystore.getLastError()) {
                case KeyStore.LOCKED:
                    exception_message += "Keystore locked";
                    break;
                case KeyStore.UNINITIALIZED:
                    exception_message += "Keystore uninitialized";
                    break;
                case KeyStore.SYSTEM_ERROR:
                    exception_message += "System error";
                    break;
                case KeyStore.PROTOCOL_ERROR:
                    exception_message += "Protocol error";
                    break;
                case KeyStore.PERMISSION_DENIED:
                    exception_message += "Permission denied";
                    break;
                case KeyStore.KEY_NOT_FOUND:
                    exception_message += "Key not found";
                    break;
                case KeyStore.VALUE_CORRUPTED:
                    exception_message += "Value corrupted";
                    break;
                case KeyStore.UNDEFINED_ACTION:
                    exception_message += "Undefined action";
                    break;
                case KeyStore.WRONG_PASSWORD:
                    exception_message += "Wrong password";
                    break;
                default:
                    // Reached for codes outside 2..10; for example, a daemon reply code of 42
                    // during signing gives "Error signing: Unexpected error: 42".
                    exception_message += "Unexpected error: " + keystore.getLastError();
                    break;
            }

            // No cause is attached, because the daemon reports only an error code.
            throw new MessagingException(exception_code, exception_message);

        }

        return ret;

    }

    /**
     * Keystore entry name of the user private key for the alias.
     */
    private static String privKeyIdFromAlias(final Context context, final String alias) {
        // The context parameter plays no part; for example, alias "mykey" yields
        // "1000_USRPKEY_mykey".
        final String ID_PREFIX = "1000_USRPKEY_";
        return ID_PREFIX + alias;
    }

    /**
     * Builds a block of the modulus length laid out as 00, type, padding, 00, data. This leaves
     * room for at most tlen - 11 data bytes, which guarantees at least 8 padding bytes.
     */
    private byte[] RSA_padding_add_PKCS1_type_X(byte[] data, byte type) throws MessagingException {

        int tlen = getModulusLenBytes();
        int flen = data.length;
        if (flen > tlen - 11) {
            throw new MessagingException(0,
                    "data too large for RSA key size");
        }

        byte[] to = new byte[tlen];
        to[0] = 0;
        to[1] = type;
        // Example: a 2048-bit key gives tlen 256, and 35 data bytes give endpad 220. Padding then
        // fills indices 2..219, index 220 is the zero separator, and the data occupies 221..255.
        int endpad = tlen - 1 - flen;
        if (type == 1) {
            // Type 1 pads with 0xFF; any other type gets non-zero random bytes.
            Arrays.fill(to, 2, endpad, (byte) 0xFF);
        } else {
            fillRandom(to, 2, endpad);
        }
        // The post-increment leaves endpad at the first data index, so tlen - endpad equals flen.
        to[endpad++] = 0;

        System.arraycopy(data, 0, to, endpad, tlen - endpad);

        return to;
    }

    /**
     * Reverses the padding: it expects 00, a type byte of 1 or 2, a run of padding, a zero
     * separator and then the payload.
     */
    private byte[] RSA_padding_check_PKCS1(byte[] data) throws MessagingException {

        int flen = data.length;
        int tlen = getModulusLenBytes();
        if (flen != tlen) {
            throw new MessagingException(0,
                    "invalid encrypted data size: " + flen);
        }

        // fromLen is now known to be tlen.

        if (data[0] != 0) {
            throw new MessagingException(0,
                    "decryption error");
        }

        byte padding_type = data[1];
        if (padding_type != 1 && padding_type != 2) {
            throw new MessagingException(0,
                    "decryption error");
        }

        // For type 1 the scan stops at the first byte that is not 0xFF; for type 2 it stops at the
        // first zero.
        int i = 2;
        while (i < flen) {
            byte v = data[i];
            if (padding_type == 1 && v != (byte) 0xFF) {
                break;
            }
            if (padding_type == 2 && v == (byte) 0) {
                break;
            }
            i++;
        }

        // No terminating byte was found anywhere in the block.
        if (i == flen) {
            throw new MessagingException(0,
                    "decryption error");
        }

        // A stop index below 10 means fewer than 8 padding bytes.
        if (i < 10) {
            throw new MessagingException(0,
                    "decryption error");
        }

        // For type 1 the byte that ended the scan must itself be the zero separator; for type 2
        // this always holds.
        if (data[i] != (byte) 0) {
            throw new MessagingException(0,
                    "decryption error");
        }

        i++;
        // Example: a 256-byte block with its separator at index 220 yields a 35-byte payload from
        // 221..255, and a separator in the last byte yields an empty array.
        int tlen2 = flen - i;

        byte[] to = new byte[tlen2];
        System.arraycopy(data, i, to, 0, tlen2);
        return to;
    }

    private int getModulusLenBytes() {
        // Rounds bits up to whole bytes: both 2048 and 2047 bits give 256.
        return (mPrivKey.getModulus().bitLength() + 7) / 8;
    }

    /**
     * Fills buf from start up to, but not including, end with random non-zero bytes; end must not
     * be below start.
     */
    private void fillRandom(byte[] buf, int start, int end) {
        SecureRandom rnd = new SecureRandom();
        byte[] tmp = new byte[end - start];
        rnd.nextBytes(tmp);
        byte next = 27;
        for (int i = 0; i < tmp.length; ++i) {
            // PKCS#1 padding bytes must be non-zero
            if (tmp[i] == 0) {
                // Each zero byte is replaced by a running counter starting at 27, so the first
                // zero becomes 27 and the next 28. The signed byte wraps from 127 to -128 and
                // climbs toward 0, which is skipped to 1.
                tmp[i] = next;
                next += 1;
                if (next == 0) {
                    // avoid 0 in the sequence
                    next += 1;
                }
            }
        }
        System.arraycopy(tmp, 0, buf, start, tmp.length);
    }

    private void initPrivateKey(final Context context, final String alias) throws KeyChainException,
            InterruptedException {
        // Cleared first, so a failed or non-RSA lookup leaves null for the constructor to detect.
        mPrivKey = null;

        // Blocks until KeyChain answers, and may throw KeyChainException or InterruptedException
        // to the constructor.
        PrivateKey privKey = KeyChain.getPrivateKey(context, alias);

        if (privKey instanceof RSAPrivateKey) {

            mPrivKey = (RSAPrivateKey) privKey;

            // A null private exponent marks a key whose secret part is not exposed; process later
            // routes such keys to the daemon.
            if ((mPrivKey.getPrivateExponent()) == null) {
                sPrivateKey = privKey;
            }

        }

    }
}
