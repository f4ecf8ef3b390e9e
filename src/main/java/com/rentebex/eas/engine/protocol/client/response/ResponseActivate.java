/*
 * Represents the server's reply to an Activate command. All handling of the HTTP response is left
 * to the text-body base class, and this class only reports ACTIVATE as its command.
 */
package com.rentebex.eas.engine.protocol.client.response;

import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public class ResponseActivate extends EASResponseWithTextBody {
	public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.ACTIVATE;

	private static final Log log =
		AndLogFactory.getLog(ResponseActivate.class);


	/**
	 * Nothing else runs here, so any EASClientException or HttpResponseException comes from the
	 * base constructor.
	 */
	public ResponseActivate(HttpResponse httpResponse)
					throws EASClientException, HttpResponseException {
		super(httpResponse);
	}

	@Override
	public EASCommandBase.EASCommand getCommand() {
		return COMMAND;
	}
}
