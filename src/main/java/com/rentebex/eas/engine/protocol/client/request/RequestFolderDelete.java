/*
 * Wraps a FolderDelete element as a request with a WBXML body, tagged with the FOLDER_DELETE
 * command; the constructor passes the element to the base class and then sets the URI.
 */
package com.rentebex.eas.engine.protocol.client.request;

import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClient;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.FolderDeleteElement;

public final class RequestFolderDelete extends EASRequestWithWbXmlBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.FOLDER_DELETE;

    public RequestFolderDelete(EASClient client, FolderDeleteElement folderDelete) throws SetURIException, WbxmlException {
        super(client, folderDelete);
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        // Returns the static constant, so every instance reports the same command.
        return COMMAND;
    }
}
