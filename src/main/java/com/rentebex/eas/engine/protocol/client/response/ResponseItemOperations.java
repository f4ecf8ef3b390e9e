/*
 * Wraps an ItemOperations reply and offers static accessors for its top-level status, its response
 * element and the fetch results under that response. getFetch goes through getResponse, so a null
 * top element, a missing response or a missing fetch array each give null.
 */
package com.rentebex.eas.engine.protocol.client.response;

import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.ItemOperations.FetchElement;
import com.rentebex.eas.engine.protocol.namespace.ItemOperations.ItemOperationsElement;
import com.rentebex.eas.engine.protocol.namespace.ItemOperations.ResponseElement;
import com.rentebex.eas.engine.protocol.namespace.ItemOperations.StatusElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public class ResponseItemOperations extends EASResponseWithWbxmlBody {
	public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.ITEM_OPERATIONS;
	private static final Log log = AndLogFactory.getLog(ResponseItemOperations.class);

	private ItemOperationsElement mItemOperations;

	public ResponseItemOperations(HttpResponse response)
			throws HttpResponseException, WbxmlException {
		super(response);

		try {
			// A reply whose root cannot be read as an ItemOperationsElement leaves mItemOperations
			// null instead of failing the constructor.
			mItemOperations = ItemOperationsElement.createInstance(getRootElement());
		} catch (EASResponseException e) {
		}
	}

	@Override
	public EASCommandBase.EASCommand getCommand() {
		return COMMAND;
	}

	public ItemOperationsElement getTopElement() {
		return mItemOperations;
	}

	/**
	 * Reads the status held on the top element itself, not one inside the response element.
	 */
	public static StatusElement getStatus(ItemOperationsElement it) {
		StatusElement res = null;
		
		if (it != null) {
			res = it.mStatus;
		}
		
		return res;
	}

	public static ResponseElement getResponse(ItemOperationsElement it) {
		ResponseElement res = null;
		
		if (it != null) {
			res = it.mResponse;
		}
		return res;
	}

	/**
	 * Returns the array held by the response element directly, so the result may be null even when
	 * the reply was converted.
	 */
	public static FetchElement[] getFetch(ItemOperationsElement it) {
		FetchElement[] res = null;
		
		ResponseElement res2 = getResponse(it);
		if (res2 != null) {
			res = res2.mFetch;
		}
		
		return res;
	}
}
