/*
 * Wraps a GetItemEstimate reply and offers static helpers that walk its tree from the top element
 * down to a per-collection estimate. Each helper builds on another: getResponse feeds getStatus
 * and getCollection, and getCollection feeds getEstimate. Every step returns null when a link is
 * null, so a missing or unconverted part of the reply yields null rather than an exception.
 */
package com.rentebex.eas.engine.protocol.client.response;

import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.ItemEstimate.CollectionElement;
import com.rentebex.eas.engine.protocol.namespace.ItemEstimate.CollectionIdElement;
import com.rentebex.eas.engine.protocol.namespace.ItemEstimate.EstimateElement;
import com.rentebex.eas.engine.protocol.namespace.ItemEstimate.GetItemEstimateElement;
import com.rentebex.eas.engine.protocol.namespace.ItemEstimate.ResponseElement;
import com.rentebex.eas.engine.protocol.namespace.ItemEstimate.StatusElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public class ResponseGetItemEstimate extends EASResponseWithWbxmlBody {
	public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.GET_ITEM_ESTIMATE;
	private static final Log log = AndLogFactory.getLog(ResponseGetItemEstimate.class);
	
	private GetItemEstimateElement mGetItemEstimate;

	public ResponseGetItemEstimate(HttpResponse response) throws HttpResponseException, WbxmlException {
		super(response);
		
		try {
			// mGetItemEstimate stays null when the root cannot be read as a
			// GetItemEstimateElement, and the static helpers accept that null.
			mGetItemEstimate = GetItemEstimateElement.createInstance(getRootElement());
		}
		catch (EASResponseException e) {
		}
	}
	
	@Override
	public EASCommandBase.EASCommand getCommand() {
		return COMMAND;
	}
	
	public GetItemEstimateElement getTopElement() {
		return mGetItemEstimate;
	}

	public static ResponseElement getResponse(GetItemEstimateElement getItemEstimateElement) {
		ResponseElement res = null;

		if (getItemEstimateElement != null) {
			res = getItemEstimateElement.mResponse;
		}

		return res;
	}

	public static StatusElement getStatus(GetItemEstimateElement getItemEstimateElement) {
		StatusElement res = null;
		
		ResponseElement response = getResponse(getItemEstimateElement);
		if (response != null) {
			res = response.mStatus;
		}
		
		return res;
	}
	
	/**
	 * Scans the collections in order and returns the first whose id compares equal to the given
	 * one, so a later collection with the same id is never returned, and collections without an id
	 * are skipped. collectionIdElement is dereferenced for each candidate, so it must be non-null
	 * whenever such a collection exists. For example, with ids "3" and "7" and a request for "7",
	 * the first is passed over and the second returned.
	 */
	public static CollectionElement getCollection(GetItemEstimateElement getItemEstimateElement, CollectionIdElement collectionIdElement) {
		CollectionElement res = null;
		
		ResponseElement response = getResponse(getItemEstimateElement);
		if (response != null && response.mCollection != null) {
			for (CollectionElement collection : response.mCollection) {
				if (collection.mCollectionId != null) {
					if (collection.mCollectionId.value().compareTo(collectionIdElement.value()) == 0) {
						res = collection;
						break;
					}
				}
			}
		}
		
		return res;
	}

	public static EstimateElement getEstimate(GetItemEstimateElement getItemEstimateElement, CollectionIdElement collectionIdElement) {
		EstimateElement res = null;
		
		CollectionElement collection = getCollection(getItemEstimateElement, collectionIdElement);
		if (collection != null) {
			res = collection.mEstimate;
		}
		
		return res;
	}
}
