/*
 * Wraps a FolderCreate element as a request with a WBXML body, tagged with the FOLDER_CREATE
 * command; the constructor hands the element to the base class and then sets the request URI.
 */
package com.rentebex.eas.engine.protocol.client.request;

import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClient;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.FolderCreateElement;

public final class RequestFolderCreate extends EASRequestWithWbXmlBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.FOLDER_CREATE;

    public RequestFolderCreate(EASClient client, FolderCreateElement folderCreate) 
            throws SetURIException, WbxmlException {
        super(client, folderCreate);
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        // Returns the static constant, so every instance reports the same command.
        return COMMAND;
    }
}
