package com.rentebex.eas.engine.protocol;

public class ProvisionException extends Exception {
    public static final long serialVersionUID = -1;
    /**
     * False unless set by the (String, boolean) constructor; the one-argument and cause
     * constructors both leave it false.
     */
    private boolean mNoSupportError;

    /**
     * Creates a new instance of the provision exception
     * @param logError message of this exception
     */
    public ProvisionException(String logError) {
        this(logError, false);
    }

    /**
     * Creates a new instance of the provision exception
     * @param logError message of this exception
     * @param noSupportError <i>true</i> if the device doesn't support the
     * required security policies, <i>false</i> otherwise.
     */
    public ProvisionException(String logError, boolean noSupportError) {
        super(logError);
        mNoSupportError = noSupportError;
    }

    public ProvisionException(String status, Throwable t) {
        super(status, t);
    }
    
    public boolean isNoSupportError() {
        return mNoSupportError;
    }
}
