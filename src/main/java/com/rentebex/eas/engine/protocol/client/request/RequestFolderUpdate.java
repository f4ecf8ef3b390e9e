/*
 * Wraps a FolderUpdate element as a request with a WBXML body, tagged with the FOLDER_UPDATE
 * command; the base class takes the element and the constructor then sets the URI.
 */
package com.rentebex.eas.engine.protocol.client.request;

import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClient;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.FolderUpdateElement;

public final class RequestFolderUpdate extends EASRequestWithWbXmlBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.FOLDER_UPDATE;

    public RequestFolderUpdate(EASClient client, FolderUpdateElement folderUpdate) 
            throws SetURIException, WbxmlException {
        super(client, folderUpdate);
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        // Returns the static constant, so every instance reports the same command.
        return COMMAND;
    }
}
