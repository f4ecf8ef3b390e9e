package com.rentebex.eas.engine.protocol;

/**
 * WbxmlException represents the general exception happened when
 * encoding or decoding wbxml data.
 */
public class WbxmlException extends Exception {
    public static final long serialVersionUID = -1;

    /**
     * Values returned by getErrorType; each exception has exactly one of them.
     */
    public static final int OUT_OF_MEMORY_ERROR = 0;
    public static final int OTHER_ERROR = 1;
    public static final int INVALID_CONTENT_TYPE_ERROR = 2;

    /**
     * Defaults to OTHER_ERROR. Only the two constructors taking a type change it, so
     * OUT_OF_MEMORY_ERROR and INVALID_CONTENT_TYPE_ERROR must be passed explicitly.
     */
    private int mErrorType = OTHER_ERROR;

    /**
     * Create a WbxmlException.
     * 
     * @param status
     *            String status of this wbxml exception
     */
    public WbxmlException(String status) {
        super(status);
    }

    /**
     * Create a Wbxml Exception from another Throwable.
     * 
     * @param status
     *            String status of this wbxml exception
     * @param t
     *            Throwable that caused the exception
     */
    public WbxmlException(String status, Throwable t) {
        super(status, t);
    }

    /**
     * Create a Wbxml Exception from another Throwable.
     * 
     * @param t
     *            Throwable that caused the exception
     */
    public WbxmlException(Throwable t) {
        super(t);
    }

    /**
     * Create a WbxmlException.
     * 
     * @param status
     *            String status of this wbxml exception
     * @param type
     *            int type of the wbxml exception
     */
    public WbxmlException(String status, int type) {
        super(status);
        mErrorType = type;
    }

    /**
     * Create a WbxmlException.
     * 
     * @param t
     *            Throwable that caused the exception
     * @param type
     *            int type of the wbxml exception
     */
    public WbxmlException(Throwable t, int type) {
        super(t);
        mErrorType = type;
    }

    public int getErrorType() {
        return mErrorType;
    }
}
