/*
 * Wraps a MeetingResponse element as a request with a WBXML body, tagged with the MEETING_RESPONSE
 * command; the element goes to the base class before the URI is set.
 */
package com.rentebex.eas.engine.protocol.client.request;

import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClient;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.MeetingResponse.MeetingResponseElement;

public final class RequestMeetingResponse extends EASRequestWithWbXmlBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.MEETING_RESPONSE;

    public RequestMeetingResponse(EASClient client, MeetingResponseElement meetingResponse) throws WbxmlException, SetURIException {
        super(client, meetingResponse);
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        // Returns the static constant, so every instance reports the same command.
        return COMMAND;
    }
}
