/*
 * Builds an ItemOperations request whose body is the given element encoded as WBXML, and keeps a
 * long id that the base class can read back through getLongId. Unlike RequestItemOperations, this
 * class is not final and can be subclassed.
 */
package com.rentebex.eas.engine.protocol.client.request;

import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClient;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.ItemOperations.ItemOperationsElement;

public class RequestFileItemOperations extends EASRequestWithWbXmlBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.ITEM_OPERATIONS;

    private final String mLongId; 
    
    public RequestFileItemOperations(EASClient client, ItemOperationsElement itemOperations, String longId) 
            throws WbxmlException, SetURIException {
        super(client, itemOperations);
        mLongId = longId;
        // Runs only after mLongId is assigned, so any getLongId call made while the URI is set
        // returns the caller's id rather than null.
        setURI();
    }
    
    @Override
    protected String getLongId() {
        return mLongId;
    }
    
    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
}
