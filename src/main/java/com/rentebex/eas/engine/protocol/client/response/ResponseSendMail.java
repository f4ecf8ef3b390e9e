/*
 * Wraps the HTTP reply to a send-mail request whose body is not read, handing it to the body-less
 * response base and reporting SEND_MAIL as its command.
 */
package com.rentebex.eas.engine.protocol.client.response;

import com.rentebex.eas.engine.protocol.command.EASCommandBase;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public class ResponseSendMail extends EASResponseWithNoBody {
	public final static EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SEND_MAIL;

	private final static Log log = AndLogFactory.getLog(ResponseSendMail.class);

	/**
	 * Only the base constructor runs here, so any HttpResponseException comes from it.
	 */
	public ResponseSendMail(HttpResponse response) throws HttpResponseException {
		super(response);
	}

	@Override
	public EASCommandBase.EASCommand getCommand() {
		return COMMAND;
	}
}
