/*
 * Wraps the HTTP reply to a smart-reply request that carries a WBXML body. After the base
 * constructor runs, the constructor builds a SmartReply element from the root element the base
 * class supplies. getTopElement returns that element, and getStatus reads its status child.
 */
package com.rentebex.eas.engine.protocol.client.response;

import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.ComposeMail.SmartReplyElement;
import com.rentebex.eas.engine.protocol.namespace.ComposeMail.StatusElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public class ResponseSmartReply2010 extends EASResponseWithWbxmlBody {
	public final static EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SMART_REPLY;

	private final static Log log = AndLogFactory.getLog(ResponseSmartReply2010.class);

	/**
	 * Stays null when the root element cannot be turned into a SmartReply element.
	 */
	private SmartReplyElement mSmartReply;

	@Override
	public EASCommandBase.EASCommand getCommand() {
		return COMMAND;
	}

	public ResponseSmartReply2010(HttpResponse response) throws HttpResponseException,
			WbxmlException {
		super(response);

		try {
			mSmartReply = SmartReplyElement.createInstance(getRootElement());
		} catch (EASResponseException e) {
			return;
		}
	}

	@Override
	public SmartReplyElement getTopElement() {
		return mSmartReply;
	}

	public StatusElement getStatus() {
		// Returns null either when no SmartReply element was built or when the element has no
		// status.
		return mSmartReply != null ? mSmartReply.mStatus : null;
	}
}
