/*
 * Autodiscover request: the superclass turns the given element into the XML body, and this class
 * sets a fixed path and reports the AUTODISCOVER command.
 */
package com.rentebex.eas.engine.protocol.client.request;

import com.rentebex.eas.engine.protocol.client.EASClient;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import java.io.UnsupportedEncodingException;
import java.net.URI;

public class RequestAutodiscover extends EASRequestWithXmlBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.AUTODISCOVER;

    public RequestAutodiscover(EASClient client, TopLevelElement autoDiscover) throws UnsupportedEncodingException {
        super(client, autoDiscover);

        // Set URI
        // Request-URL: http(s)://<server>/autodiscover/autodiscover.xml
        URI uri = URI.create("/autodiscover/autodiscover.xml");
        // Only a path is set here, with no scheme or host.
        setURI(uri);
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        // Each instance returns the same shared constant.
        return COMMAND;
    }
}
