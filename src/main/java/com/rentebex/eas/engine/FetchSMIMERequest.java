/*
 * Request keyed by message id alone: equals compares mMessageId and hashCode cuts it to an int.
 */
package com.rentebex.eas.engine;

public class FetchSMIMERequest extends Request {

    public FetchSMIMERequest(long _msgId) {
        super(_msgId);
    }

    @Override
    public boolean equals(Object fr) {
        return fr instanceof FetchSMIMERequest && ((FetchSMIMERequest) fr).mMessageId == mMessageId;
    }

    @Override
    public int hashCode() {
        return (int) mMessageId;
    }

}
