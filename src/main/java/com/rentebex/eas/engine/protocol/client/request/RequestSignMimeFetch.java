/*
 * Sends a Sync element as a WBXML body. The class has the same structure as RequestMimeFetch, is
 * not final, and reports SYNC as its command.
 */
package com.rentebex.eas.engine.protocol.client.request;

import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClient;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.AirSync.SyncElement;

public class RequestSignMimeFetch extends EASRequestWithWbXmlBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SYNC;

    public RequestSignMimeFetch(EASClient client, SyncElement sync) throws WbxmlException, SetURIException {
        super(client, sync);
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        // Reports SYNC, the same command as RequestMimeFetch.
        return COMMAND;
    }
}
