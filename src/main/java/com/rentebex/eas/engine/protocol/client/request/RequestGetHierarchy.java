package com.rentebex.eas.engine.protocol.client.request;

import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.client.EASClient;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;

/**
 * Describes a GET_HIERARCHY request with no body and no extra parameters beyond the client; the
 * constructor only sets the URI.
 */
public final class RequestGetHierarchy extends EASRequestWithNoBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.GET_HIERARCHY;

    public RequestGetHierarchy(EASClient client) throws SetURIException {
        super(client);
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        // Returns the static constant, so every instance reports the same command.
        return COMMAND;
    }
}
