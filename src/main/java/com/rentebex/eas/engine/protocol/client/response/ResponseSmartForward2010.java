/*
 * Wraps the HTTP reply to a smart-forward request that carries a WBXML body. After the base
 * constructor runs, the constructor builds a SmartForward element from the root element the base
 * class supplies. getTopElement returns that element, and getStatus reads its status child.
 */
package com.rentebex.eas.engine.protocol.client.response;

import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.ComposeMail.SmartForwardElement;
import com.rentebex.eas.engine.protocol.namespace.ComposeMail.StatusElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public class ResponseSmartForward2010 extends EASResponseWithWbxmlBody {
	public final static EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SMART_FORWARD;

	private final static Log log = AndLogFactory.getLog(ResponseSmartForward2010.class);

	/**
	 * Stays null when the root element cannot be turned into a SmartForward element.
	 */
	private SmartForwardElement mSmartForward;

	@Override
	public EASCommandBase.EASCommand getCommand() {
		return COMMAND;
	}

	public ResponseSmartForward2010(HttpResponse response) throws HttpResponseException,
			WbxmlException {
		super(response);

		try {
			mSmartForward = SmartForwardElement.createInstance(getRootElement());
		} catch (EASResponseException e) {
			return;
		}
	}

	@Override
	public SmartForwardElement getTopElement() {
		return mSmartForward;
	}

	public StatusElement getStatus() {
		// Returns null either when no SmartForward element was built or when the element has no
		// status.
		return mSmartForward != null ? mSmartForward.mStatus : null;
	}
}
