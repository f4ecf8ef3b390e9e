/*
 * Carries a reply to a meeting message: the response value, a command code, an optional draft
 * message id and an ExchangeMeetingMessage. The static helpers read the command code.
 */
package com.rentebex.eas.engine;

import com.android.emailcommon.eas.ExchangeMeetingMessage;

public class MeetingResponseRequest extends Request {
    /**
     * Uses command 0, which isSendResponseNow accepts, draft id -1 and an empty meeting message.
     */
    MeetingResponseRequest(long _calendarMessageId, int _response) {
        this(0, _calendarMessageId, -1, _response, new ExchangeMeetingMessage());
    }

    MeetingResponseRequest(int cmd, long _calendarMessageId, long _upmessageId,
            int _response, ExchangeMeetingMessage msg) {
        super(_calendarMessageId);
        mDraftMessageId = _upmessageId;
        mResponse = _response;
        mMeetingMessage = msg;
        mCmd = cmd;
    }

    /**
     * The response is compared as well as the message id, but mCmd and the draft id are not;
     * hashCode uses only the id, so equal objects hash alike.
     */
    public boolean equals(Object fr) {
        return fr instanceof MeetingResponseRequest
                && ((MeetingResponseRequest) fr).mMessageId == mMessageId
                && ((MeetingResponseRequest) fr).mResponse == mResponse;
    }

    public static boolean isSendResponseNow(int cmd) {
    	return (0 == cmd);
    }
    
    public static boolean isDontSendResponse(int cmd) {
    	return (2 == cmd);
    }
    
    public int hashCode() {
        return (int) mMessageId;
    }

     public int mResponse;
     public long mDraftMessageId;
     public ExchangeMeetingMessage mMeetingMessage;
    public int mCmd;
}
