/*
 * Wraps a GetItemEstimate element as a request with a WBXML body, tagged with the
 * GET_ITEM_ESTIMATE command; the base class takes the element and the URI is set afterwards.
 */
package com.rentebex.eas.engine.protocol.client.request;

import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClient;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.ItemEstimate.GetItemEstimateElement;

public final class RequestGetItemEstimate extends EASRequestWithWbXmlBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.GET_ITEM_ESTIMATE;

    public RequestGetItemEstimate(EASClient client, GetItemEstimateElement getItemEstimate) throws SetURIException, WbxmlException {
        super(client, getItemEstimate);
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        // Returns the static constant, so every instance reports the same command.
        return COMMAND;
    }
}
