/*
 * Wraps a MoveItems reply, converting the WBXML root into a MoveItemsElement and offering a static
 * accessor for its array of per-item response elements.
 */
package com.rentebex.eas.engine.protocol.client.response;

import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.MoveItems.MoveItemsElement;
import com.rentebex.eas.engine.protocol.namespace.MoveItems.ResponseElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public final class ResponseMoveItems extends EASResponseWithWbxmlBody {
	public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.MOVE_ITEMS;
	private static final Log log = AndLogFactory.getLog(ResponseMoveItems.class);
	
	private MoveItemsElement mMoveItems;
	
	public ResponseMoveItems(HttpResponse response) throws HttpResponseException, WbxmlException {
		super(response);
		
		try {
			// On EASResponseException mMoveItems stays null, and getResponse, given that null,
			// returns null.
			mMoveItems = MoveItemsElement.createInstance(getRootElement());
		}
		catch (EASResponseException e) {
		}
	}
	
	@Override
	public EASCommandBase.EASCommand getCommand() {
		return COMMAND;
	}
	
	public MoveItemsElement getTopElement() {
		return mMoveItems;
	}
	
	/**
	 * Static and null-tolerant: a null element, or one without responses, gives null; otherwise
	 * the element's own array is returned directly.
	 */
	public static ResponseElement[] getResponse(MoveItemsElement it) {
		ResponseElement[] res = null;
	
		if (it != null) {
			res = it.mResponse;
		}

		return res;
	}
}
