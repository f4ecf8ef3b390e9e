/*
 * Checked exception with no message or cause; its type alone signals failure.
 */
package com.rentebex.eas.engine.protocol;

public class NoSupportPolicyException extends Exception {

    public static final long serialVersionUID = -1;

    public NoSupportPolicyException() {}
}
