package com.rentebex.eas.engine.protocol.client;

/**
 * Unchecked, so it can pass through methods that declare only checked exceptions. It carries
 * nothing beyond a message and an optional cause.
 */
public class DisallowedMaxRequestException extends RuntimeException {

	public DisallowedMaxRequestException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Constructs a new {@code DisallowedMaxRequestException} with the current stack trace,
	 * the specified detail message and the specified cause.
	 *
	 * @param detailMessage
	 *            the detail message for this exception.
	 * @param throwable
	 *            the cause of this exception.
	 */
	public DisallowedMaxRequestException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	/**
	 * Constructs a new {@code DisallowedMaxRequestException} with the current stack trace
	 * and the specified cause.
	 *
	 * @param throwable
	 *            the cause of this exception.
	 */
	public DisallowedMaxRequestException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Fixed serial version. Changing it makes instances already serialized with this value
	 * unreadable.
	 */
	public static final long serialVersionUID = -1L;

}
