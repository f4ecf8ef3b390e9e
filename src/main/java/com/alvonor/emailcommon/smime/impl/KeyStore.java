package com.alvonor.emailcommon.smime.impl;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The class KeyStore communicate with the daemon keystore through
 * the unix domain socket.
 *
 * Each method in the class is one-to-one mapping to the requests
 * from and responses to the daemon. Every request opens its own
 * connection, which is closed once the response has been read.
 */
public class KeyStore {
    public static final int NO_ERROR = 1;
    public static final int LOCKED = 2;
    public static final int UNINITIALIZED = 3;
    public static final int SYSTEM_ERROR = 4;
    public static final int PROTOCOL_ERROR = 5;

    public static final int PERMISSION_DENIED = 6;
    public static final int KEY_NOT_FOUND = 7;
    public static final int VALUE_CORRUPTED = 8;
    public static final int UNDEFINED_ACTION = 9;
    public static final int WRONG_PASSWORD = 10;

    public enum State { UNLOCKED, LOCKED, UNINITIALIZED }



    private int mError ;



    
    private static final LocalSocketAddress sAddress = new LocalSocketAddress(
            "keystore", LocalSocketAddress.Namespace.RESERVED);


    private KeyStore() {
    	mError = NO_ERROR;
    }

    /**
     * @return keystore instance
     */
    public static KeyStore getInstance() {
        return new KeyStore();
    }


    /**
     * Sign data using the named key from keystore
     *
     * @param key key name
     * @param data bytes to be signed
     * @return signed bytes or null, check getLastError() for error code.
     */
    public byte[] sign(String key, byte[] data) {
        return sign(getBytes(key), data);
    }

    /**
     * @return error code of last request command.
     * When there's no error, this is still valid and the value is KeyStore.NO_ERROR
     */
    public int getLastError() {
        return mError;
    }

    /**
     * Send request to the daemon and the parameter are followed by the command.
     *
     * @param code command
     * @param parameters parameters, each sent after its two-byte length,
     * appended to the command sequentially.
     * @return response values. {@code null} indicates some error.
     */
    @SuppressWarnings("finally")
    private ArrayList<byte[]> execute(int code, byte[]... parameters) {
        final ArrayList<byte[]> values;
        mError = PROTOCOL_ERROR;

        // verify parameters
        for (byte[] parameter: parameters) {
            if (parameter == null || parameter.length > 65535) {
                return null;
            }
        }

        LocalSocket socket = new LocalSocket();
        try {
            socket.connect(sAddress);
            OutputStream out = socket.getOutputStream();
            out.write(code);

            for (byte[] parameter: parameters) {
                out.write(parameter.length >> 8);
                out.write(parameter.length);
                out.write(parameter);
            }
            out.flush();

            socket.shutdownOutput();

            InputStream in = socket.getInputStream();
            code = in.read();
            if (code != NO_ERROR) {
                if (code != -1) {
                    mError = code;
                }
                return null;
            }

            values = new ArrayList<byte[]>();
            while (true) {
                int a = in.read();
                if (a == -1) {
                    mError = NO_ERROR;
                    return values;
                }
                int b = in.read();
                if (b == -1) {
                    return null;
                }

                byte[] value = new byte[(a << 8) | b];
                int offset = 0;
                while (offset < value.length) {
                    int length = in.read(value, offset, value.length - offset);
                    if (length == -1) {
                        return null;
                    }
                    offset += length;
                }
                values.add(value);
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }


    private byte[] sign(byte[] keyName, byte[] data) {
        final ArrayList<byte[]> values;

        values = execute(SIGN, keyName, data);

        return (values == null || values.isEmpty()) ? null : values.get(0);
    }

    private static byte[] getBytes(String string) {
        return string.getBytes(Charsets.UTF_8);
    }

    private static final int SIGN = 110;
}
