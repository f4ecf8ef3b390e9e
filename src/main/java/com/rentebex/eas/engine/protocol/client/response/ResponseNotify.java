/*
 * Wraps a Notify reply by converting the WBXML root that the base class reads into a NotifyElement
 * held in mNotify, and reports NOTIFY as its command.
 */
package com.rentebex.eas.engine.protocol.client.response;

import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.Notify.NotifyElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public final class ResponseNotify extends EASResponseWithWbxmlBody {
	public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.NOTIFY;
	private static final Log log = AndLogFactory.getLog(ResponseNotify.class);
	
	private NotifyElement mNotify;
	
	public ResponseNotify(HttpResponse response) throws HttpResponseException, WbxmlException {
		super(response);
		
		try {
			// An EASResponseException leaves mNotify null; only HTTP and WBXML failures from the
			// base constructor propagate to the caller.
			mNotify = NotifyElement.createInstance(getRootElement());
		}
		catch (EASResponseException e) {
		}
	}
	
	@Override
	public EASCommandBase.EASCommand getCommand() {
		return COMMAND;
	}
}
