/*
 * Checked exception with only the implicit no-argument constructor, so it carries no message or
 * cause.
 */
package com.rentebex.eas.engine.protocol.other;

public class EasException extends Exception {
    /**
     * An explicit ID stops the computed default from changing serialization compatibility.
     */
    private static final long serialVersionUID = 5894556952470989968L;
}
