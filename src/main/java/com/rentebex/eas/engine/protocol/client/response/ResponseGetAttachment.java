/*
 * Wraps the HTTP response to an attachment download, passing it whole to the binary-body base
 * class and identifying itself by the GET_ATTACHMENT command.
 */
package com.rentebex.eas.engine.protocol.client.response;

import com.rentebex.eas.engine.protocol.command.EASCommandBase;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public class ResponseGetAttachment extends EASResponseWithBinaryBody {

    /**
     * @see EASCommandBase.EASCommand
     */
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.GET_ATTACHMENT;

    private static final Log log = AndLogFactory.getLog(ResponseGetAttachment.class);
    
    public ResponseGetAttachment(HttpResponse response) throws HttpResponseException {
        // Any HttpResponseException thrown by the base constructor propagates unchanged to the
        // caller.
        super(response);
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        // Returns the static constant, so every instance reports the same command.
        return COMMAND;
    }
}
