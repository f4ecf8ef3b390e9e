/*
 * Builds one ActiveSync Sync request for a single collection each time the proxy asks. It draws
 * options from a shared Configure object and pending local adds, changes and deletes from the sync
 * adapter target. isTrySyncAtException can veto a retry, and it sets a flag that later
 * makeupSyncCommand calls turn into a parser-error configuration. canFetchItems and
 * isProtocolErrorDuringSyncMIME let the caller react to HTML-in-MIME syncing. canFetchItems queues
 * fetch requests on the service, and isProtocolErrorDuringSyncMIME tests a status code together
 * with a class.
 */
package com.rentebex.eas.engine.job;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.android.emailcommon.provider.EmailContent;
import com.rentebex.eas.Exceptions;
import com.rentebex.eas.LogWriter;
import com.rentebex.eas.Utils;
import com.rentebex.eas.engine.EasSyncService;
import com.rentebex.eas.engine.FetchRequest;
import com.rentebex.eas.engine.job.adapter.AbstractJobSyncAdapter;
import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.command.CommandSync;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.AirSync.AddElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.ChangeElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.ClassElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.CollectionElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.CommandsElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.DeleteElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.DeletesAsMovesElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.GetChangesElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.OptionsElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.SyncElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.SyncKeyElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.WindowSizeElement;
import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.BodyPreferenceElement;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SSLException;

import junit.framework.Assert;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public class JobSync extends
		com.rentebex.eas.engine.job.JobSyncProxy {

	/**
	 * Shared mutable settings: config, configParserError and prepareHtmlInMimeFormat change it on
	 * every command build, so the fields read afterwards depend on that order.
	 */
	private JobSyncProxy.Configure mConfigure;
	/**
	 * Compared by exact double equality with EAS_12_0 to choose the options shape.
	 */
	private double mProtocolVersion;
	/**
	 * Mailbox type; the value 6 changes the deletes-as-moves choice.
	 */
	private int mFolderType;
	/**
	 * Set once a parser-style client error is seen; nothing in this class clears it, so every
	 * later command applies configParserError.
	 */
	private boolean mWbxmlError = false;
	/**
	 * Computed once from the service host when the job is constructed.
	 */
	private boolean mGoogleHost;

	public JobSync(Context context, EasSyncService service,
			AbstractJobSyncAdapter syncTarget, String collectionId,
			int mailboxType, JobSyncProxy.Configure configure, double protocolVersion)
			throws IOException {
		super(context, service, syncTarget, collectionId);

		// A null Configure fails here with an assertion error instead of failing later inside
		// command building.
		Assert.assertNotNull("Configure should not be NULL", configure);
		this.mConfigure = configure;
		mProtocolVersion = protocolVersion;
		mFolderType = mailboxType;

		String host = service.mHostAddress;
		mGoogleHost = Utils.isGoogleHost(host);

	}

	@Override
	public boolean isTrySyncAtException(Exception e) {
		// Only a retry the superclass already allows is examined further, so this override can
		// turn true into false but never false into true.
		boolean trySync = super.isTrySyncAtException(e);
		if (trySync) {
			if (e instanceof EASClientException) {
				String msg = e.getMessage();
				// A client exception whose message contains "failed to find an id" marks the WBXML
				// error flag for the next command build.
				if (msg != null && msg.contains("failed to find an id")) {
					mWbxmlError = true;
				}
			}
			// For Google hosts, an I/O failure does not lead to another sync attempt.
			if (mGoogleHost && (e instanceof IOException)) {
				Log.e("JobSync", "Don't sync.");
				trySync = false;
			}
		}
		return trySync;
	}

	@Override
	protected EASCommandBase makeupSyncCommand(Properties prop,
			AbstractJobSyncAdapter target, SyncKeyElement asSyncKey,
			ClassElement asKlass, CollectionIdElement asCollectionId)
			throws IllegalArgumentException, EASClientException,
			EASVersionException, PolicyException, MalformedURLException,
			ProtocolException, ClientProtocolException,
			HttpResponseException, SSLException, UnknownHostException,
			SocketException, SocketTimeoutException,
			InterruptedIOException, IOException, Exceptions.StorageNotReadyException,
			Exceptions.UnSupportedJobException {

		// The Configure object is set up for this class first, so every field read below reflects
		// the class being synced.
		String sKlass = asKlass.value();
		mConfigure.config(sKlass);
		if (mWbxmlError) {
			mConfigure.configParserError();
		}

		AddElement[] sAdds = null;
		ChangeElement[] sChanges = null;
		DeleteElement[] sDeletes = null;
		// The adapter's lists are read only when onCommandPrepare returns true; empty or null
		// lists stay null so that command type is left out of the request.
		if (target.onCommandPrepare()) {
			Vector<AddElement> addVector = target.getAddItemList();
			if ((addVector != null) && (addVector.size() > 0)) {
				sAdds = addVector.toArray(new AddElement[0]);
			}
			Vector<ChangeElement> changeVector = target.getChangeItemList();
			if ((changeVector != null) && (changeVector.size() > 0)) {
				sChanges = changeVector.toArray(new ChangeElement[0]);
			}
			Vector<DeleteElement> deleteVector = target.getDeleteItemList();
			if ((deleteVector != null) && (deleteVector.size() > 0)) {
				sDeletes = deleteVector.toArray(new DeleteElement[0]);
			}
		}
		// Called whether or not onCommandPrepare succeeded.
		target.onCommandExecuted();
		// The argument order is adds, deletes, an unused null slot, changes, then another null.
		CommandsElement asCommands = CommandsElement.createInstance(sAdds,
				sDeletes, null, sChanges, null);
		CollectionElement[] asCollection = new CollectionElement[1];

		GetChangesElement asGetChanges = GetChangesElement.createInstance(true);
		OptionsElement asOptions = null;

		// The body preferences are built once and placed in whichever of the three options forms
		// is chosen below.
		BodyPreferenceElement[] asBodycreatePreferences = createBodyPreferenceElement(
				mConfigure.htmlEmailAllowed, mConfigure.bodyType, mConfigure.truncationSize,
				mConfigure.htmlTruncationSize, mConfigure.fetchMethod);

		if (!mConfigure.isSupportHtmlInMimeFormat(sKlass)) {
			// Example: a protocol version of 12.0 gets only filter, truncation and body
			// preferences; 12.1 or 14.0 falls to the longer form with conflict, MIME truncation
			// and MIME support values.
			if (mProtocolVersion == EASVersion.EAS_12_0.doubleValue()) {
				asOptions = OptionsElement.createInstance(
						Integer.valueOf(mConfigure.filter),
						Integer.valueOf(mConfigure.truncation),
						asBodycreatePreferences);
			} else {
				asOptions = OptionsElement.createInstance(
						Integer.valueOf(mConfigure.filter),
						Integer.valueOf(mConfigure.truncation),
						Integer.valueOf(mConfigure.conflictResolvingMethod),
						Integer.valueOf(mConfigure.mimeTruncation),
						Integer.valueOf(mConfigure.mimeSupport),
						asBodycreatePreferences);
			}
		} else {
			// For classes that support HTML in MIME format, the MIME options form is used, and
			// prepareHtmlInMimeFormat runs only after it has read the configuration.
			asOptions = OptionsElement.createMimeInstance(
					Integer.valueOf(mConfigure.filter),
					Integer.valueOf(mConfigure.truncation),
					Integer.valueOf(mConfigure.conflictResolvingMethod),
					asBodycreatePreferences);
			mConfigure.prepareHtmlInMimeFormat();
		}

		DeletesAsMovesElement asDeletesAsMoves;

		// For the deleted items folder (type 6), deletesasmoves is set to
		// false.
		if (mFolderType != 6) {
			asDeletesAsMoves = DeletesAsMovesElement.createInstance(true);
		} else {
			asDeletesAsMoves = DeletesAsMovesElement.createInstance(false);
		}
		// The request always holds exactly one collection, always asks for changes, and takes its
		// window size from the configuration.
		asCollection[0] = CollectionElement.createInstance(asKlass,
				asSyncKey, null, asCollectionId, null, asDeletesAsMoves,
				asGetChanges,
				WindowSizeElement.createInstance(Integer.valueOf(mConfigure.windowSize)),
				asOptions, asCommands);
		SyncElement sync = SyncElement.createInstance(asCollection);

		// The log call is guarded so that an OutOfMemoryError while writing the request does not
		// stop the command from being returned.
		try {
			LogWriter
					.p("JobSync", " === Sync Request body === \nAccount:"
							+ mRequriedAccountName + "\nVersion:0.7.4\n", sync);
		} catch (OutOfMemoryError e) {

		}

		return new CommandSync(mContext, prop, sync, asKlass);
	}

	/**
	 * Only status 1 counts as success; every other code, including 0, does not.
	 */
	public boolean isSuccess(int statusCode) {
		return (statusCode == 1);
	}

	/**
	 * Queues a fetch for each message in the mailbox whose row has flagLoaded 6 or 14 and
	 * flagsFetchError 3, but only for a MIME-HTML class when truncation is 9, or truncation is 0
	 * and the service truncation size is nonzero. Returns true when at least one request was
	 * queued.
	 */
	public boolean canFetchItems(EasSyncService service, String sKlass, long mailboxKey) {
		boolean updated = false;
		boolean supportHtml = mConfigure.isSupportHtmlInMimeFormat(sKlass);
		int dbTruncationSize = service.getBodyTruncateSize();
		if (supportHtml
				&& (mConfigure.truncation == 9 || (mConfigure.truncation == 0 && dbTruncationSize != 0))) {
			// Queue a fetch for every truncated or failed message of this mailbox.
			ContentResolver resolver = mContext.getContentResolver();
			Cursor c = resolver.query(EmailContent.Message.CONTENT_URI,
					new String[] { "_id", },
					"flagLoaded in (?,?) and mailboxKey=? and flagsFetchError=3",
					new String[] {
							String.valueOf(6),
							String.valueOf(14),
							String.valueOf(mailboxKey)}, null);
			// A null cursor or an empty result leaves the result false; the cursor is closed in
			// finally even if adding a request throws.
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						updated = true;
						do {
							long queryId = c.getLong(0);
							FetchRequest request = new FetchRequest(queryId, true,
									false);
							service.addRequest(request);
						} while (c.moveToNext());
					}
				} finally {
					c.close();
				}
			}
		}

		return updated;
	}

	/**
	 * True only for sync status 4 on a class that the configuration syncs as HTML in MIME format.
	 */
	public boolean isProtocolErrorDuringSyncMIME(int syncStatus, String sClass) {
		return (syncStatus == 4)
				&& mConfigure.isSupportHtmlInMimeFormat(sClass);
	}
}
