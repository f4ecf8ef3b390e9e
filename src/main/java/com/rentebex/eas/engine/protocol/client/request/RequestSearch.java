/*
 * Wraps a Search element as a request with a WBXML body, tagged with the SEARCH command; the base
 * class takes the element and the URI is set last.
 */
package com.rentebex.eas.engine.protocol.client.request;

import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClient;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.Search.SearchElement;

public final class RequestSearch extends EASRequestWithWbXmlBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SEARCH;

    public RequestSearch(EASClient client, SearchElement search) throws WbxmlException, SetURIException {
        super(client, search);
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        // Returns the static constant, so every instance reports the same command.
        return COMMAND;
    }
}
