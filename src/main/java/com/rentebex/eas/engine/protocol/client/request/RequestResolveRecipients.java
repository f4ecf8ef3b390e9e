/*
 * Wraps a ResolveRecipients element as a request with a WBXML body, tagged with the
 * RESOLVE_RECIPIENTS command; the element goes to the base class before the URI is set.
 */
package com.rentebex.eas.engine.protocol.client.request;

import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClient;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.ResolveRecipients.ResolveRecipientsElement;

public final class RequestResolveRecipients extends EASRequestWithWbXmlBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.RESOLVE_RECIPIENTS;

    public RequestResolveRecipients(EASClient client, ResolveRecipientsElement resolveRecipients) 
            throws WbxmlException, SetURIException {
        super(client, resolveRecipients);
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        // Returns the static constant, so every instance reports the same command.
        return COMMAND;
    }
}
