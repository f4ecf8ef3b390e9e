/*
 * Message-less IOException subtype that only code in this package can construct.
 */
package com.rentebex.eas.engine;

import java.io.IOException;

public class EasAuthenticationException extends IOException {
    private static final long serialVersionUID = 1L;

    EasAuthenticationException() {
    }
}
