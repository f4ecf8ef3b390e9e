package com.motorola.emailcommon;

import android.text.TextUtils;
import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A simple encryption utility which uses AES algorithm.  Note: this encryption is not inherently
 * secure - keys are provided to this utility and it does not take any reasonable measures to store
 * them securely.  It is up to the client to provide a secure key to this utility.
 */
public final class SimpleEncryptUtil {

    private static final String TAG = "SEUtil";

    private static final String DEFAULT_ALGORITHM = "AES";

    private static final String CBC_TRANSFORM = "AES/CBC/PKCS5PADDING";

    private static final byte[] KEY =
        {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
        (byte)0x00, (byte)0x00};

    // Encrypt the store
    public static final int STORE_ENCRYPTED = 1;

    // Don't encrypt at all
    public static final int STORE_CLEAR = 0;

    // Dummy storage type
    public static final int STORE_DUMMY = 2;

    // Encrypt the store with AES/CBC and a random IV
    public static final int STORE_CBC_ENCRYPTED = 3;

    // Same cipher as STORE_CBC_ENCRYPTED
    public static final int STORE_CBC_ENCRYPTED_NOSYNC = 4;

    private static final int ALGORITHM_LENGTH = 128;
    private static final int SPEC_LENGTH = ALGORITHM_LENGTH / 8;

    /**
     * Prepends the string with the policy type used for encoding.
     * @param build builder to append to
     * @param storeType the policy to write
     */
    private static void formatPolicy(StringBuilder build, int storeType) {
        build.append('{').append(storeType).append('}');
    }

    /**
     * Converts the binary data into hexadecimal.
     * @param input
     * @return string representing that data.
     */
    private static String toHexString(byte[] input) {
        int len = input.length;
        StringBuilder ret = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++) {
            if ((input[i] & 0xff) < 0x10) ret.append("0");
            ret.append(Long.toString(input[i] & 0xff, 16));
        }
        return ret.toString();
    }

    /**
     * Converts hexadecimal to bytes array
     * @param hex
     * @return byte[] representing the hexadecimal value
     */
    private static byte[] fromHexString(String hex) {
        byte[] ret = null;
        if (hex != null) {
            int len = hex.length() / 2;
            ret = new byte[len];
            for (int i = 0; i < len; i++) {
                ret[i] = (byte) Integer.parseInt(hex.substring(i * 2, (i * 2) + 2), 16);
            }
        }
        return ret;
    }

    /**
     * Decrypts a hex encoded string into a simple string, using the given key,
     * and the given encoding mechanism.
     *
     * @param store The encoded string to decrypt Hexadecimal representation of encyrpted
     * information
     * @param key The key to use in decrypting.& Must be 128-bits
     * @param storeType The policy used to perform this encoding.
     *
     * @return the decrypted string.
     */
    public static String decrypt(String store, byte[] key, int storeType) {
        String ret;
        if (store == null) {
            Log.d(TAG, "nothing to see here");
            ret = null;
        } else {
            byte[] input = null;
            if (key == null) {
                key = KEY;
            }

            try {
                input = runCipher(fromHexString(store), Cipher.DECRYPT_MODE, storeType, key);
                if (input != null) {
                    int len = input.length;
                    int ii = 0;
                    for (; ii < len; ii++) {
                        // stop at the first zero byte
                        if (input[ii] == 0) {
                            break;
                        }
                    }

                    ret = new String(input, 0, ii);
                } else {
                    ret = null;
                }
            } catch (IllegalArgumentException e){
                Log.d(TAG, e.getMessage() + " D: IAE " );
                ret = null;
            }
        }
        if (ret == null) {
            ret = store;
        }

        return ret;
    }

    /**
     * Checks if we can do simple decryption before trying try to find
     * the decryption safely
     *
     * @param store
     * @param key
     * @return null if we couldn't get a quick decrypt
     */
    private static final String quickDecryptBasedOnPolicy(String store, byte[] key) {
        // The string must start with '{', followed by the policy number and a closing brace.
        String res = null;
        if ((!TextUtils.isEmpty(store)) && (store.charAt(0) == '{')) {
            int policy = -1;
            try {
                int policyString = store.indexOf('}', 1);
                if ((policyString > 1) && (store.length() > policyString)) {
                    policy = Integer.parseInt(store.substring(1, policyString));
                    store = store.substring(policyString + 1);
                }
            } catch (Exception ignore) {
                Log.w(TAG, "Not formatted for speed");
            }
            if (policy > -1) {
                res = decryptBasedOnPolicy(policy, store, key, false);
            }
        }
        return res;
    }

    /**
     * Decrypts the String depending on the policy
     * Depending on the policy, this may include a drop in the beginning describing the policy.
     * If the encryption does not require that policy description, it must be stripped for
     * the cipher to work.
     *
     * This function will attempt a quicker read, based on the brace-enclosed policy prefix
     * of the string.
     *
     * @param policy
     * @param store
     * @return decrypted but policy stripped string
     *
     * @see #decryptBasedOnPolicy
     */
    public static String decryptBasedOnPolicy(int policy, String store, byte[] key) {
        return decryptBasedOnPolicy(policy, store, key, true);
    }

    /**
     * Decrypts the String depending on the policy
     * @param policy
     * @param store
     * @param quick whether or not to try a quick decode first.
     * @return decrypted but policy stripped string
     *
     * @see #decryptBasedOnPolicy(int, String, byte[])
     */
    private static String decryptBasedOnPolicy(int policy, String store, byte[] key,
            boolean quick) {
        String ret = null;

        if (quick) {
            ret = quickDecryptBasedOnPolicy(store, key);
        }

        if (ret == null) {
            switch (policy) {
                case SimpleEncryptUtil.STORE_ENCRYPTED:
                case SimpleEncryptUtil.STORE_CBC_ENCRYPTED:
                case SimpleEncryptUtil.STORE_CBC_ENCRYPTED_NOSYNC:
                    ret = SimpleEncryptUtil.decrypt(store, key, policy);
                    break;
                case SimpleEncryptUtil.STORE_DUMMY:
                case SimpleEncryptUtil.STORE_CLEAR:
                default:
                    ret = store;
                    break;
            }
        }
        return ret;
    }

    /**
     * Encrypts a cleartext string to a hex coded string, using the given key,
     * and the given encoding mechanism.
     *
     * @param clear The raw cleartext string to encrypt
     * @param storeType The policy used to perform this encoding.
     * @param key The encoding key to use. Must be 128 bits long.
     * @return the clear text string in Hexadecimal notation
     */
    public static final String encrypt(String clear, byte[] key, int storeType) {
        if (clear != null) {
            // Convert key
            if (key == null) {
                key = KEY;
            }

            byte[] input = clear.getBytes();
            input = runCipher(input, Cipher.ENCRYPT_MODE, storeType, key);

            StringBuilder build = new StringBuilder();
            formatPolicy(build, storeType);

            if (input != null) build.append(toHexString(input));
            clear = build.toString();
        }
        return clear;
    }

    private static byte[] runCipher(byte[] input, int lthEncryptDecrypt,
            int storeType, byte[] key) {
        byte[] ret = null;
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key, DEFAULT_ALGORITHM);
            Cipher cipher;
            byte[] iv = null;
            int lthInput = input.length;
            int outputLen;
            switch (storeType) {
                case STORE_CBC_ENCRYPTED:
                case STORE_CBC_ENCRYPTED_NOSYNC:
                    // Use a pseudo-random, unique IV: store outside of encrypted String
                    cipher = Cipher.getInstance(CBC_TRANSFORM);
                    IvParameterSpec ivSpec;
                    if (lthEncryptDecrypt == Cipher.ENCRYPT_MODE) {
                        SecureRandom.getSeed(SPEC_LENGTH);
                        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
                        iv = new byte[SPEC_LENGTH];
                        random.nextBytes(iv);

                        ivSpec = new IvParameterSpec(iv);
                    } else {
                        // Retrieve Iv from input data
                        int stop = lthInput - SPEC_LENGTH;
                        if (stop < 1) {
                            Log.e(TAG, "Corrupted cipher data!");
                            return input;
                        }
                        ivSpec = new IvParameterSpec(input, stop, SPEC_LENGTH);
                    }
                    cipher.init(lthEncryptDecrypt, secretKey, ivSpec);
                    if (lthEncryptDecrypt == Cipher.ENCRYPT_MODE) {
                        outputLen = cipher.getOutputSize(lthInput);
                        ret = new byte[outputLen + SPEC_LENGTH];
                    } else {
                        // Decrypt all except Iv
                        lthInput -= SPEC_LENGTH;
                        outputLen = cipher.getOutputSize(lthInput);
                        ret = new byte[outputLen];
                    }
                break;
                case STORE_ENCRYPTED:
                default:
                    cipher = Cipher.getInstance(DEFAULT_ALGORITHM);
                    cipher.init(lthEncryptDecrypt, secretKey);
                    outputLen = cipher.getOutputSize(lthInput);
                    ret = new byte[outputLen];
                break;
            }

            cipher.doFinal(input, 0, lthInput, ret);
            if (iv != null) {
                // Append Iv to output
                for (int i=0; i < SPEC_LENGTH; i++) {
                    ret[outputLen + i] = iv[i];
                }
            }
            return ret;
        } catch (InvalidKeyException e) {
            Log.e(TAG, e.getMessage());
        } catch (IllegalBlockSizeException e) {
            Log.e(TAG, e.getMessage());
        } catch (BadPaddingException e) {
            Log.e(TAG, e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            Log.e(TAG, e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage());
        } catch (NoSuchPaddingException e) {
            Log.e(TAG, e.getMessage());
        } catch (ShortBufferException e) {
            Log.e(TAG, e.getMessage());
        }

        return null;
    }
}
