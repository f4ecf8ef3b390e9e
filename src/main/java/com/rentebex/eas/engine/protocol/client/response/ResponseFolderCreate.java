/*
 * Folder-create response: the parent parses the WBXML body, and the constructor wraps its root in
 * a FolderCreateElement that getTopElement returns.
 */
package com.rentebex.eas.engine.protocol.client.response;

import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.FolderCreateElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

/**
 * ResponseFolderCreate.
 */
public final class ResponseFolderCreate extends EASResponseWithWbxmlBody {

	public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.FOLDER_CREATE;
	private static final Log log = AndLogFactory.getLog(ResponseFolderCreate.class);

	private FolderCreateElement mFolderCreate;

	public ResponseFolderCreate(HttpResponse response) throws HttpResponseException, WbxmlException {
		super(response);
		try {
			// An empty body or missing root is swallowed, leaving mFolderCreate null, so
			// getTopElement returns null.
			mFolderCreate = FolderCreateElement.createInstance(getRootElement());
		} catch (EASResponseException e) {
		}
	}

	@Override
	public EASCommandBase.EASCommand getCommand() {
		return COMMAND;
	}

	/**
	 * Narrows the base return type, so callers get the folder-create element without casting.
	 */
	public FolderCreateElement getTopElement() {
		return mFolderCreate;
	}

}
