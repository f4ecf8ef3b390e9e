/*
 * Sends a message file as an RFC 822 body under the SEND_MAIL command, along with a save-in-sent
 * flag that the base class reads through getSaveInSent.
 */
package com.rentebex.eas.engine.protocol.client.request;

import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.client.EASClient;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;

import java.io.File;

public class RequestSendMail extends EASRequestWithRfc822Body {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SEND_MAIL;

    /**
     * Boxed from a primitive boolean in the constructor, so it is never null.
     */
    private final Boolean mSaveInSent;

    public RequestSendMail(EASClient client, File rfc822Flie, boolean saveInSent) throws SetURIException {
        super(client, rfc822Flie);
        mSaveInSent = saveInSent;
        // Runs after mSaveInSent is assigned, so getSaveInSent returns the caller's flag during
        // URI setup.
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    protected Boolean getSaveInSent() {
        return mSaveInSent;
    }
}
