/*
 * Sends an EAS FolderDelete request for one local mailbox and mirrors the server's answer in the
 * local mail provider. makeupEASCommand builds the request from the account's stored hierarchy
 * sync key and the mailbox's server id. handleResponse passes the reply's top element to
 * parseElement. On success, parseElement deletes the mailbox row and its attachment files,
 * recomputes the parent mailbox's flags and saves the new sync key on the account. When the server
 * says the folder no longer exists, only the local row and files are removed, and the server
 * status code is returned in every case.
 */
package com.rentebex.eas.engine.job;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.rentebex.eas.Exceptions;
import com.rentebex.eas.LogWriter;
import com.rentebex.eas.engine.EasSyncService;
import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.EASRequest;
import com.rentebex.eas.engine.protocol.client.response.EASResponse;
import com.rentebex.eas.engine.protocol.client.response.ResponseFolderDelete;
import com.rentebex.eas.engine.protocol.command.CommandFolderDelete;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.FolderDeleteElement;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.ServerIdElement;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.StatusElement;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.SyncKeyElement;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;
import com.rentebex.eas.engine.provider.MailboxUtilities;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.net.ssl.SSLException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public class JobDeleteFolder extends Job {

	/**
	 * Account email address, used only as a label in the request log; it is "unknown" when the
	 * sync service or its account is absent.
	 */
	private String mRequriedAccountName;

	private Account mAccount;
	/**
	 * Mailbox being deleted; its mId, mServerId and mParentKey drive both the request and the
	 * local cleanup.
	 */
	private Mailbox mMailbox;

	public JobDeleteFolder(Context _context, EasSyncService _user, Account _localAccount, Mailbox _mailbox) {
		super(_context, _user);
		mAccount = _localAccount;
		mMailbox = _mailbox;
		if (_user != null && _user.mAccount != null) {
			mRequriedAccountName = _user.mAccount.mEmailAddress;
		} else {
			mRequriedAccountName = "unknown";
		}
	}

	@Override
	public boolean isTrySyncAtException(Exception e) {
		return false;
	}

	/**
	 * Turns the FolderDelete status into local changes and returns the raw status value; the cast
	 * assumes the top element is a FolderDeleteElement, and a missing status element throws
	 * EASResponseException before anything is changed.
	 */
	protected int parseElement(TopLevelElement topLevelElement) throws EASResponseException {

		final ContentValues accountCV = new ContentValues();

		FolderDeleteElement syncElement = (FolderDeleteElement) topLevelElement;

		StatusElement statusElement = syncElement.mStatus;
		if (statusElement == null) {
			throw new EASResponseException("Null Sync status.");
		}

		// Rendering the response body for the log is guarded so that an OutOfMemoryError there
		// does not stop the status from being processed.
		try {
			LogWriter.p("JobDeleteFolder",
					" === FolderDelete response body === \n", topLevelElement
							);
		} catch (OutOfMemoryError e) {

		}

		int statusInt;

		statusInt = statusElement.enumValue();

		if (statusInt == StatusElement.SUCCESS.enumValue()) {
			if (syncElement.mSyncKey != null) {
				final String syncKey = syncElement.mSyncKey.value();

				// Local changes happen only when a success reply carries a non-empty sync key;
				// otherwise the status is returned and nothing is touched.
				if (!TextUtils.isEmpty(syncKey)) {

					final long accountId = mAccount.mId;
					final Context context = mContext;

					// Opens a batch of mailbox changes for this account, which the finally block
					// below always closes.
					MailboxUtilities.startMailboxChanges(context, accountId);
					try {

						ContentResolver resolver = mContext.getContentResolver();

						// 父文件夹的 serverId
						String parentServerId = "0";
						// The parent's serverId is read before the child row is deleted; it stays
						// "0" when mParentKey is not positive or no parent row is found, and then
						// the parent refresh below is skipped.
						if (mMailbox.mParentKey > 0) {
							// 有父文件夹
							Cursor cursor = resolver.query(Mailbox.CONTENT_URI, new String[] { "serverId" },
									"_id=?",
									new String[] { String.valueOf(mMailbox.mParentKey) }, null);
							if (cursor != null) {
								try {
									if (cursor.moveToFirst()) {
										parentServerId = cursor.getString(0);
									}
								} finally {
									cursor.close();
								}
							}
						}

						// Attachment files are removed by account id and mailbox id before the
						// mailbox row itself is deleted.
						AttachmentUtilities.deleteAllMailboxAttachmentFiles(context, accountId, mMailbox.mId);
						resolver.delete(ContentUris.withAppendedId(Mailbox.CONTENT_URI, mMailbox.mId), null, null);

						// Example: mParentKey 12 whose row has serverId "5" leads to a query for
						// serverId "5" in this account, and its first row is passed to
						// setFlagsAndChildrensParentKey with the selection "accountKey=" plus the
						// account id.
						if (!parentServerId.equals("0")) {
							// 子文件夹删除后，重新设置父文件夹的标志
							String syncKeySelection = "accountKey=" + accountId;
							Cursor cursor = resolver.query(Mailbox.CONTENT_URI, Mailbox.CONTENT_PROJECTION,
									"serverId=? and accountKey=?",
									new String[] { parentServerId, String.valueOf(accountId) }, null);
							try {
								if (cursor.moveToFirst()) {
									MailboxUtilities.setFlagsAndChildrensParentKey(context, cursor, syncKeySelection);
								}
							} finally {
								cursor.close();
							}
						}
					} finally {
						// Because this runs in finally, the batch is closed and the new sync key
						// is stored even if the deletion or parent refresh throws.
						MailboxUtilities.endMailboxChanges(context, accountId);

						// 存储account
						accountCV.put("syncKey", syncKey);
						mAccount.update(context, accountCV);
					}
				}
			}
		} else if (statusInt == StatusElement.NOT_EXIST.enumValue()) {
			// 命令删除的文件夹已经不再服务器上，则本地也应删除。


			final long accountId = mAccount.mId;
			final Context context = mContext;
			// Here the sync key is left unchanged and the parent's flags are not recomputed; only
			// the attachment files and the mailbox row are removed.
			try {

				AttachmentUtilities.deleteAllMailboxAttachmentFiles(context, accountId, mMailbox.mId);

				ContentResolver resolver = mContext.getContentResolver();
				resolver.delete(ContentUris.withAppendedId(Mailbox.CONTENT_URI, mMailbox.mId), null, null);
			} finally {
				MailboxUtilities.endMailboxChanges(context, accountId);
			}
		}

		// Any other status falls through with no local change and is returned as is.
		return statusInt;
	}

	@Override
	protected EASCommandBase makeupEASCommand(Properties _properties)
			throws IllegalArgumentException, EASClientException, EASVersionException, PolicyException,
			MalformedURLException, ProtocolException, ClientProtocolException, HttpResponseException, SSLException,
			UnknownHostException,
			SocketException, SocketTimeoutException, InterruptedIOException, IOException,
			Exceptions.StorageNotReadyException,
			Exceptions.UnSupportedJobException {
		// An empty or "0" hierarchy sync key makes the job unsupported, so UnSupportedJobException
		// is thrown before any request is built.
		if (TextUtils.isEmpty(mAccount.mSyncKey)||"0".equals(mAccount.mSyncKey)) {
			throw new Exceptions.UnSupportedJobException();
		}
		// The request pairs the account's current sync key with the server id of the mailbox to
		// delete.
		FolderDeleteElement folderDeleteElement = new FolderDeleteElement(new SyncKeyElement(mAccount.mSyncKey),
				new ServerIdElement(mMailbox.mServerId));

		CommandFolderDelete command = new CommandFolderDelete(mContext, _properties, folderDeleteElement);

		LogWriter.p("JobDeleteFolder",
				" === FolderDelete request body ===  \n" +
						"Account:" + mRequriedAccountName + "\n" +
						"Version:0.7.4\n",
				folderDeleteElement
				);
		return command;
	}

	@Override
	protected int handleResponse(EASRequest _request, EASResponse _response)
			throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException,
			EASClientException {
		int resultCode;
		ResponseFolderDelete response = (ResponseFolderDelete) _response;

		TopLevelElement topElement = response.getTopElement();
		// A reply without a top element is rejected; otherwise the status from parseElement is the
		// job's result.
		if (topElement == null) {
			throw new EASResponseException("Empty response.");
		}

		resultCode = this.parseElement(topElement);

		return resultCode;
	}

}
