/*
 * Wraps a Settings element as a request with a WBXML body, tagged with the SETTINGS command; the
 * element goes to the base class and the URI is set afterwards.
 */
package com.rentebex.eas.engine.protocol.client.request;

import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClient;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.Settings.SettingsElement;

public final class RequestSettings extends EASRequestWithWbXmlBody {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SETTINGS;

    public RequestSettings(EASClient client, SettingsElement settings) throws WbxmlException, SetURIException {
        super(client, settings);
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        // Returns the static constant, so every instance reports the same command.
        return COMMAND;
    }
}
