/*
 * Wraps a Ping element as a request with a WBXML body, tagged with the PING command; the element
 * goes to the base class and the URI is set afterwards.
 */
package com.rentebex.eas.engine.protocol.client.request;

import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClient;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.Ping.PingElement;

public final class RequestPing extends EASRequestWithWbXmlBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.PING;

    public RequestPing(EASClient client, PingElement pingElement) throws WbxmlException, SetURIException {
        super(client, pingElement);
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        // Returns the static constant, so every instance reports the same command.
        return COMMAND;
    }
}
