package com.rentebex.eas.engine.protocol;

/**
 * ProvisionRequriePasscodeException represents the general exception
 * indicating that a password is required for provisioning
 */
public class ProvisionRequriePasscodeException extends Exception {
    /**
     * Not a subclass of ProvisionException, so a handler for that type does not catch this one. It
     * carries only a status and an optional cause.
     */
    public static final long serialVersionUID = -1;

    /**
     * Create an ProvisionRequriePasscodeException.
     * 
     * @param status
     *            String status of this response exception
     */
    public ProvisionRequriePasscodeException(String status) {
        super(status);
    }

    /**
     * Create a ProvisionRequriePasscodeException from another Throwable.
     * 
     * @param status
     *            String status of this response exception
     * @param t
     *            Throwable that caused the exception
     */
    public ProvisionRequriePasscodeException(String status, Throwable t) {
        super(status, t);
    }

}
