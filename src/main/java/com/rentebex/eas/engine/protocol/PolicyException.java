package com.rentebex.eas.engine.protocol;

import com.android.emailcommon.provider.Policy;

/**
 * PolicyException represents the general exception happened when processing
 * policy.
 */
public class PolicyException extends Exception {
	public static final long serialVersionUID = -1;

	/**
	 * Null unless built with the (String, Policy) constructor, so callers of getPolicySet must
	 * handle null.
	 */
	private Policy policySet = null;

	/**
	 * Create an PolicyException.
	 * 
	 * @param msg
	 *            String message of this response exception
	 */
	public PolicyException(String msg) {
		super(msg);
	}

	public PolicyException(String msg, Policy policySet) {
		super(msg);
		this.policySet = policySet;
	}

	/**
	 * Create an PolicyException from another Throwable.
	 * 
	 * @param msg
	 *            String message of this response exception
	 * @param t
	 *            Throwable that caused the exception
	 */
	public PolicyException(String msg, Throwable t) {
		super(msg, t);
	}

	public Policy getPolicySet() {
		return policySet;
	}
}
