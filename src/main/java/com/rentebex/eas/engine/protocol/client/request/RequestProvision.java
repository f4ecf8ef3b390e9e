/*
 * Wraps a Provision element as a request with a WBXML body, tagged with the PROVISION command; the
 * base class takes the element and the constructor then sets the URI.
 */
package com.rentebex.eas.engine.protocol.client.request;

import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClient;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.Provision.ProvisionElement;

public final class RequestProvision extends EASRequestWithWbXmlBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.PROVISION;

    public RequestProvision(EASClient client, ProvisionElement provisionElement) 
            throws SetURIException, WbxmlException {
        super(client, provisionElement);
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        // Returns the static constant, so every instance reports the same command.
        return COMMAND;
    }
}
