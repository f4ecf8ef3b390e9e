package com.rentebex.eas.engine.protocol;

/**
 * SetURIException represents the general exception happened when
 * setting a URI.
 */
public class SetURIException extends Exception {
	public static final long serialVersionUID = -1;
	/**
	 * Create a SetURIException.
	 * @param description String description of this exception
	 */
	public SetURIException(String description) {
		super(description);
	}

    public SetURIException(String description, Throwable t) {
        super(description, t);
    }

    /**
     * Create a SetURIException from another Throwable. 
     * @param t Throwable that caused the exception
     */
    public SetURIException(Throwable t) {
        // The message is taken from the cause's toString, or is null when the cause is null.
        super(t);
    }

}
