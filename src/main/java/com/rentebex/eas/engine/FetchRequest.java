/*
 * Describes a request to fetch one message, identified by the id passed to the superclass, with
 * two flags: whether the fetch is internal and whether HTML is forced.
 */
package com.rentebex.eas.engine;

public class FetchRequest extends Request {
    private boolean mForceHtml = false;
    private boolean mInternalRequest = false;

    public FetchRequest(long _msgId) {
        this(_msgId, false, false);
    }

    public FetchRequest(long _msgId, boolean internalRequest, boolean forceHtml) {
        super(_msgId);
        mInternalRequest = internalRequest;
        mForceHtml = forceHtml;
    }

    public FetchRequest(long _msgId, boolean forceHtml) {
        super(_msgId);
        mInternalRequest = false;
        mForceHtml = forceHtml;
    }

    public boolean getInternalRequest() {
        return mInternalRequest;
    }

    /**
     * Only mMessageId is compared, so requests for the same message with different flags are
     * equal.
     */
    @Override
    public boolean equals(Object fr) {
        return fr instanceof FetchRequest && ((FetchRequest) fr).mMessageId == mMessageId;
    }

    /**
     * The id is cut to an int, so 4294967297 gives 1; equal requests share an id, so their hashes
     * agree.
     */
    @Override
    public int hashCode() {
        return (int) mMessageId;
    }

    public boolean getForceHtml() {
        return mForceHtml;
    }

}
