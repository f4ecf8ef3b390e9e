/*
 * Wraps the HTTP reply to a send-mail request that carries a WBXML body. After the base
 * constructor runs, the constructor builds a SendMail element from the root element the base class
 * supplies. getTopElement returns that element, and getStatus reads its status child.
 */
package com.rentebex.eas.engine.protocol.client.response;

import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.ComposeMail.SendMailElement;
import com.rentebex.eas.engine.protocol.namespace.ComposeMail.StatusElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public class ResponseSendMail2010 extends EASResponseWithWbxmlBody {
	public final static EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SEND_MAIL;

	private final static Log log = AndLogFactory.getLog(ResponseSendMail2010.class);

	/**
	 * Stays null when the root element cannot be turned into a SendMail element.
	 */
	private SendMailElement mSendMail;

	@Override
	public EASCommandBase.EASCommand getCommand() {
		return COMMAND;
	}

	public ResponseSendMail2010(HttpResponse response) throws HttpResponseException, WbxmlException {
		super(response);

		try {
			mSendMail = SendMailElement.createInstance(getRootElement());
		} catch (EASResponseException e) {
			return;
		}
	}

	@Override
	public SendMailElement getTopElement() {
		return mSendMail;
	}

	public StatusElement getStatus() {
		// Returns null either when no SendMail element was built or when the element has no
		// status.
		return mSendMail != null ? mSendMail.mStatus : null;
	}
}
