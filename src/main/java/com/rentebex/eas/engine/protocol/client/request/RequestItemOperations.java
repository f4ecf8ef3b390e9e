/*
 * Builds a final ItemOperations request with a WBXML body and a long id that the base class can
 * read through getLongId.
 */
package com.rentebex.eas.engine.protocol.client.request;

import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClient;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.ItemOperations.ItemOperationsElement;

public final class RequestItemOperations extends EASRequestWithWbXmlBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.ITEM_OPERATIONS;

    private final String mLongId; 
    
    public RequestItemOperations(EASClient client, ItemOperationsElement itemOperations, String longId) 
            throws WbxmlException, SetURIException {
        super(client, itemOperations);
        mLongId = longId;
        // Called only after mLongId is assigned, so a getLongId call during URI setup returns the
        // given id; if this call moved above the assignment, getLongId would return null.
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
