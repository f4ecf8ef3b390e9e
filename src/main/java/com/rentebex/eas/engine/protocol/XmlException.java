package com.rentebex.eas.engine.protocol;

/**
 * An XML (not WBXML) response body could not be parsed.
 */
public class XmlException extends Exception {
    private static final long serialVersionUID = 1L;

    public XmlException(Throwable cause) {
        super(cause);
    }
}
