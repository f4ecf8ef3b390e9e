/*
 * Folder-sync response: the parent parses the WBXML body, and the constructor wraps its root in a
 * FolderSyncElement. Static helpers read that element's status, sync key and change lists; each
 * tolerates a null element, and the add, delete and update helpers also tolerate a missing Changes
 * block by returning null down the chain.
 */
package com.rentebex.eas.engine.protocol.client.response;

import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.AddElement;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.ChangesElement;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.DeleteElement;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.FolderSyncElement;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.StatusElement;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.SyncKeyElement;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.UpdateElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

/**
 * 요청한 Folder Sync API 의 응답 메세지.
 */
public class ResponseFolderSync extends EASResponseWithWbxmlBody {
	public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.FOLDER_SYNC;

	private static final Log log = AndLogFactory.getLog(ResponseFolderSync.class);

	private FolderSyncElement mFolderSync;

	public ResponseFolderSync(HttpResponse response) throws HttpResponseException, WbxmlException {
		super(response);
		try {
			// An empty body or missing root is swallowed, leaving mFolderSync null; passing the
			// result of getTopElement to the helpers then yields null rather than an exception.
			mFolderSync = FolderSyncElement.createInstance(getRootElement());
		} catch (EASResponseException e) {
		}
	}

	@Override
	public EASCommandBase.EASCommand getCommand() {
		return COMMAND;
	}

	/**
	 * Narrows the base return type to the folder-sync element.
	 */
	public FolderSyncElement getTopElement() {
		return mFolderSync;
	}

	/**
	 * Static so that callers can pass any FolderSyncElement, including null.
	 */
	public static StatusElement getStatus(FolderSyncElement foldersync) {
		return (foldersync != null) ? foldersync.mStatus : null;
	}

	public static SyncKeyElement getSyncKey(FolderSyncElement foldersync) {
		return (foldersync != null) ? foldersync.mSyncKey : null;
	}

	public static ChangesElement getChanges(FolderSyncElement foldersync) {
		return (foldersync != null) ? foldersync.mChanges : null;
	}

	/**
	 * Goes through getChanges, so a null element or an absent Changes block both give null; the
	 * array is returned as stored.
	 */
	public static AddElement[] getAdd(FolderSyncElement foldersync) {
		ChangesElement e = getChanges(foldersync);
		return (e != null) ? e.mAdd : null;
	}

	public static DeleteElement[] getDelete(FolderSyncElement foldersync) {
		ChangesElement e = getChanges(foldersync);
		return (e != null) ? e.mDelete : null;
	}

	public static UpdateElement[] getUpdate(FolderSyncElement foldersync) {
		ChangesElement e = getChanges(foldersync);
		return (e != null) ? e.mUpdate : null;
	}

}
