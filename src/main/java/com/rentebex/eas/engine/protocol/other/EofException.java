package com.rentebex.eas.engine.protocol.other;

import java.io.IOException;

/**
 * The WBXML stream ended inside a document.
 */
public class EofException extends IOException {
    private static final long serialVersionUID = 1L;
}
