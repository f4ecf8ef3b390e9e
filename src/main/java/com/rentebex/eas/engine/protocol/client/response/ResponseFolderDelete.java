/*
 * Folder-delete response: the parent parses the WBXML body, and the constructor wraps its root in
 * a FolderDeleteElement that getTopElement returns.
 */
package com.rentebex.eas.engine.protocol.client.response;

import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.FolderDeleteElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

/**
 * ResponseFolderDelete.
 */
public final class ResponseFolderDelete extends EASResponseWithWbxmlBody {
	public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.FOLDER_DELETE;
	private static final Log log = AndLogFactory.getLog(ResponseFolderDelete.class);

	private FolderDeleteElement mFolderDelete;

	public ResponseFolderDelete(HttpResponse response) throws HttpResponseException, WbxmlException {
		super(response);
		try {
			// A missing body or root is not an error here; mFolderDelete stays null and
			// getTopElement returns null.
			mFolderDelete = FolderDeleteElement.createInstance(getRootElement());
		} catch (EASResponseException e) {
		}
	}

	@Override
	public EASCommandBase.EASCommand getCommand() {
		return COMMAND;
	}

	/**
	 * Narrows the base return type, so callers get the folder-delete element without casting.
	 */
	public FolderDeleteElement getTopElement() {
		return mFolderDelete;
	}

}
