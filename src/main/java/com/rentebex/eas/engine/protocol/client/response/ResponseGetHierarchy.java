/*
 * Wraps a GetHierarchy command reply, turning the WBXML root element read by the base class into a
 * FoldersElement held in mGetHierarchy, and reports GET_HIERARCHY as its command.
 */
package com.rentebex.eas.engine.protocol.client.response;

import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.FoldersElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public class ResponseGetHierarchy extends EASResponseWithWbxmlBody {
	public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.GET_HIERARCHY;
	private static final Log log = AndLogFactory.getLog(ResponseGetHierarchy.class);
	
	private FoldersElement mGetHierarchy;
	
	public ResponseGetHierarchy(HttpResponse response) throws HttpResponseException, WbxmlException {
		super(response);
		
		try {
			// An EASResponseException from the conversion is caught and leaves mGetHierarchy null,
			// while HTTP and WBXML errors from the base constructor still reach the caller.
			mGetHierarchy = FoldersElement.createInstance(getRootElement());
		}
		catch (EASResponseException e) {
		}
	}
	
	@Override
	public EASCommandBase.EASCommand getCommand() {
		return COMMAND;
	}
}
