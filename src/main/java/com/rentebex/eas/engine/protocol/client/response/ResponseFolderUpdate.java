/*
 * Wraps a FolderUpdate command reply: the base class reads the WBXML body into a root element, and
 * the constructor turns that root into a FolderUpdateElement that callers reach through
 * getTopElement.
 */
package com.rentebex.eas.engine.protocol.client.response;

import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.FolderUpdateElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public class ResponseFolderUpdate extends EASResponseWithWbxmlBody {
	public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.FOLDER_UPDATE;
	private static final Log log = AndLogFactory.getLog(ResponseFolderUpdate.class);

	private FolderUpdateElement mFolderUpdate;

	public ResponseFolderUpdate(HttpResponse response)
			throws HttpResponseException, WbxmlException {
		super(response);

		try {
			// If the root cannot be read as the expected element, EASResponseException is caught
			// and mFolderUpdate stays null, so getTopElement may return null.
			mFolderUpdate = FolderUpdateElement.createInstance(getRootElement());
		} catch (EASResponseException e) {
		}
	}

	@Override
	public EASCommandBase.EASCommand getCommand() {
		return COMMAND;
	}

	public FolderUpdateElement getTopElement() {
		return mFolderUpdate;
	}
}
