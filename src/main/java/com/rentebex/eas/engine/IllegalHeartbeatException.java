package com.rentebex.eas.engine;

/**
 * The server refused the Ping heartbeat; it names the nearest one it allows.
 */
public class IllegalHeartbeatException extends Exception {
    private static final long serialVersionUID = 1L;
    public final int mLegalHeartbeat;

    public IllegalHeartbeatException(int legalHeartbeat) {
        mLegalHeartbeat = legalHeartbeat;
    }
}
