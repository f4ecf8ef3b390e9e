/*
 * Wraps a FolderSync element as a request with a WBXML body, tagged with the FOLDER_SYNC command;
 * the body goes to the base class and the URI is set last.
 */
package com.rentebex.eas.engine.protocol.client.request;

import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClient;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.FolderSyncElement;

public final class RequestFolderSync extends EASRequestWithWbXmlBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.FOLDER_SYNC;

    public RequestFolderSync(EASClient client, FolderSyncElement folderSync) throws SetURIException, WbxmlException {
        super(client, folderSync);
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        // Returns the static constant, so every instance reports the same command.
        return COMMAND;
    }
}
