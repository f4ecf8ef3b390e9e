/*
 * Wraps a Sync element as a request with a WBXML body for the SYNC command. The base class takes
 * the element, then the URI is set.
 */
package com.rentebex.eas.engine.protocol.client.request;

import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClient;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.AirSync.SyncElement;

public final class RequestSync extends EASRequestWithWbXmlBody {
	public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SYNC;

	/**
	 * Both base construction and setURI can throw, so a failure returns no request to the caller.
	 */
	public RequestSync(EASClient client, SyncElement sync) throws WbxmlException,
			SetURIException {
		super(client, sync);
		setURI();
	}

	@Override
	public EASCommandBase.EASCommand getCommand() {
		return COMMAND;
	}

}
