/*
 * Activate request that only names its command; it has no constructor of its own, so it is built
 * through the no-argument constructor of EASRequestWithUrlEncodedBody.
 */
package com.rentebex.eas.engine.protocol.client.request;

import com.rentebex.eas.engine.protocol.command.EASCommandBase;

/**
 * @brief Not-Yet-Impl class (dummy).
 * 
 *        ActiveSync Activate
 */
public class RequestActivate extends EASRequestWithUrlEncodedBody {
    
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.ACTIVATE;

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
}
