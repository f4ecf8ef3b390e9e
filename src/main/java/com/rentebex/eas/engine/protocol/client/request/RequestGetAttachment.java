/*
 * Describes a GET_ATTACHMENT request that has no body and carries only an attachment name, which
 * the base class reads through getAttachmentName.
 */
package com.rentebex.eas.engine.protocol.client.request;

import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.client.EASClient;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;

public final class RequestGetAttachment extends EASRequestWithNoBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.GET_ATTACHMENT;

    private final String mAttachmentName;

    public RequestGetAttachment(EASClient client, String attachmentName) throws SetURIException {
        super(client);
        mAttachmentName = attachmentName;
        // Runs after mAttachmentName is assigned, so getAttachmentName returns the given name and
        // not null during URI setup.
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
    
    @Override
    protected String getAttachmentName() {
        return mAttachmentName;
    }
}
