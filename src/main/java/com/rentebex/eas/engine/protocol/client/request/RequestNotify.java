package com.rentebex.eas.engine.protocol.client.request;

import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;

/**
 * @brief Not-Yet-Impl class (dummy).
 * 
 *        ActiveSync Notify
 */
public final class RequestNotify extends EASRequestWithWbXmlBody {
    
    /**
     * Static, so the value is already available when the base constructor calls getCommand().
     */
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.NOTIFY;

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    /**
     * @throws WbxmlException
     */
    protected RequestNotify() throws WbxmlException {
        super(null, null);
    }
}
