/*
 * Notify request whose WBXML body comes from a NotifyElement; its query string is set once the
 * body is built.
 */
package com.rentebex.eas.engine.protocol.client.request;

import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClient;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.Notify.NotifyElement;

/**
 * @brief Not-Yet-Impl class (dummy).
 * 
 *        ActiveSync Notify
 */
public final class RequestNotify extends EASRequestWithWbXmlBody {
    
    /**
     * Static, so it is already set when the base constructor calls getCommand.
     */
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.NOTIFY;

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    /**
     * @throws WbxmlException
     */
    public RequestNotify(EASClient client, NotifyElement notify) throws WbxmlException, SetURIException {
        super(client, notify);
        // Runs after super, so headers and body exist first; a failure while building the query
        // reaches the caller as SetURIException.
        setURI();
    }
}
