package com.rentebex.eas.engine.protocol;

/**
 * EASVersionException represents the general exception happened when
 * processing EAS protocol version.
 */
public class EASVersionException extends Exception {
	/**
	 * Thrown by EASVersion.getInstance for a null or unlisted version string.
	 */
	public static final long serialVersionUID = -1;
	/**
	 * Create an EASVersionException.
	 * 
	 * @param description
	 *            String description of this response exception
	 */
	public EASVersionException(String description) {
		super(description);
	}

	/**
	 * Create an EASVersionException from another Throwable.
	 * 
	 * @param description
	 *            String description of this response exception
	 * @param t
	 *            Throwable that caused the exception
	 */
	public EASVersionException(String description, Throwable t) {
		super(description, t);
	}
}
