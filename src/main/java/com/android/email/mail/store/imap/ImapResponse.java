package com.android.email.mail.store.imap;

/**
 * One response line of an IMAP server: untagged ("*"), tagged, or a continuation request ("+").
 * A status response (OK/NO/BAD/BYE/PREAUTH) holds the status, an optional [response code] list and
 * the text as its last element.
 */
public class ImapResponse extends ImapList {
    private final String mTag;
    private final boolean mIsContinuationRequest;

    ImapResponse(String tag, boolean isContinuationRequest) {
        mTag = tag;
        mIsContinuationRequest = isContinuationRequest;
    }

    public boolean isTagged() {
        return mTag != null;
    }

    public String getTag() {
        return mTag;
    }

    public boolean isContinuationRequest() {
        return mIsContinuationRequest;
    }

    public static boolean isStatusResponse(String s) {
        return "OK".equalsIgnoreCase(s) || "NO".equalsIgnoreCase(s) || "BAD".equalsIgnoreCase(s)
                || "PREAUTH".equalsIgnoreCase(s) || "BYE".equalsIgnoreCase(s);
    }

    public boolean isStatusResponse() {
        return isStatusResponse(getStringOrEmpty(0).getString());
    }

    public boolean isOk() {
        return is(0, "OK");
    }

    public boolean isNo() {
        return is(0, "NO");
    }

    public boolean isBad() {
        return is(0, "BAD");
    }

    /** Whether element index is the given atom in an untagged response, e.g. (1, "FETCH"). */
    public boolean isDataResponse(int index, String responseType) {
        return !isTagged() && !mIsContinuationRequest && is(index, responseType);
    }

    public ImapString getResponseCodeOrEmpty() {
        return isStatusResponse() ? getListOrEmpty(1).getStringOrEmpty(0) : ImapString.EMPTY;
    }

    public ImapString getStatusResponseTextOrEmpty() {
        return isStatusResponse() ? getStringOrEmpty(size() - 1) : ImapString.EMPTY;
    }

    public ImapString getAlertTextOrEmpty() {
        return getResponseCodeOrEmpty().is("ALERT") ? getStatusResponseTextOrEmpty()
                : ImapString.EMPTY;
    }

    @Override
    public String toString() {
        return "#" + (mIsContinuationRequest ? "+" : mTag) + "# " + super.toString();
    }
}
