package com.rentebex.eas.engine.protocol;

/**
 * Send this exception from a command response processor when there is a problem processing
 * the response from the server.
 */
public class EASResponseException extends Exception {
    public static final long serialVersionUID = -1;
    /**
     * Stays 0 unless the (String, int) constructor is used, so 0 means no status code was given.
     */
    private int mStatusCode = 0;

    /**
     * Create an EASResponseException.
     *
     * @param status String status of this response exception
     */
    public EASResponseException(String status) {
        super(status);
    }

    /**
     * Create an EASResponseException.
     *
     * @param status String status of this response exception
     * @param statusCode The status code that triggered this exception
     */
    public EASResponseException(String status, int statusCode) {
        super(status);
        mStatusCode = statusCode;
    }

    /**
     * Create an EASResponseException from another Throwable.
     *
     * @param status String status of this response exception
     * @param t Throwable that caused the exception
     */
    public EASResponseException(String status, Throwable t) {
        super(status, t);
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
