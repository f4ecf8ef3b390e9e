/*
 * Wraps the server's reply to the Search command. The constructor builds a SearchElement from the
 * parsed body, using the Name element of the request that produced it. The static helpers walk a
 * SearchElement one level at a time, from Response to Store and then to Result, Range or Total.
 * Each returns null as soon as a link in that chain is missing. Because they take the
 * SearchElement as an argument, callers can use them on mSearch or on any other SearchElement.
 */
package com.rentebex.eas.engine.protocol.client.response;

import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.Search.NameElement;
import com.rentebex.eas.engine.protocol.namespace.Search.RangeElement;
import com.rentebex.eas.engine.protocol.namespace.Search.ResponseElement;
import com.rentebex.eas.engine.protocol.namespace.Search.ResultElement;
import com.rentebex.eas.engine.protocol.namespace.Search.SearchElement;
import com.rentebex.eas.engine.protocol.namespace.Search.StatusElement;
import com.rentebex.eas.engine.protocol.namespace.Search.StoreElement;
import com.rentebex.eas.engine.protocol.namespace.Search.TotalElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public class ResponseSearch extends EASResponseWithWbxmlBody{
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SEARCH;
    private static final Log log = AndLogFactory.getLog(ResponseSearch.class);
	
    /**
     * Public and null when the body could not be turned into a SearchElement.
     */
    public SearchElement mSearch;
    
	public ResponseSearch(HttpResponse response, NameElement reqName) 
		throws HttpResponseException, WbxmlException {
		super(response);
		
        // The request's Name element is passed alongside the root so SearchElement.createInstance
        // can interpret the result for that store; an EASResponseException leaves mSearch null.
        try {
            mSearch = SearchElement.createInstance(reqName, getRootElement());
        } catch (EASResponseException e) {
            // mSearch stays null
        }
	}

	@Override
	public EASCommandBase.EASCommand getCommand() {
		return COMMAND;
	}

	@Override
	public SearchElement getTopElement() {
		return mSearch;
	}
	
    public static StatusElement getStatus(SearchElement search) {
        return search != null ? search.mStatus : null;
    }
    
    public static ResponseElement getResponse(SearchElement search) {
        return search != null ? search.mResponse : null;
    }
    
    /**
     * Null when search is null, when it has no Response, or when the Response has no Store.
     */
    public static StoreElement getStore(SearchElement search) {
        ResponseElement response = getResponse(search);
        return response != null ? response.mStore : null;
    }

    /**
     * Null propagates from getStore, so a missing Store and a Store without Result children both
     * yield null.
     */
    public static ResultElement[] getResult(SearchElement search) {
        StoreElement store = getStore(search);
        return store != null ? store.mResult : null;
    }
    
	public static RangeElement getRange(SearchElement search) {
        StoreElement store = getStore(search);
        return store != null ? store.mRange : null;
    }

    public static TotalElement getTotal(SearchElement search) {
        StoreElement store = getStore(search);
        return store != null ? store.mTotal : null;
    }
}
