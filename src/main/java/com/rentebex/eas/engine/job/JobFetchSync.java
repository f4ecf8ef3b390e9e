/*
 * Builds a one-collection AirSync Sync request that fetches a single item by server id instead of
 * pulling changes, with body preferences taken from the shared Configure. JobSyncProxy supplies
 * the sync key, class and collection id that makeupSyncCommand checks and places into the request.
 * When commitStatus receives status 8, the local message with that server id in this mailbox is
 * deleted.
 */
package com.rentebex.eas.engine.job;

import android.content.ContentResolver;
import android.content.Context;

import com.android.emailcommon.provider.EmailContent;
import com.rentebex.eas.Exceptions;
import com.rentebex.eas.engine.job.adapter.AbstractJobSyncAdapter;
import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.command.CommandSync;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.AirSync.ClassElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.CollectionElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.CommandsElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.FetchElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.GetChangesElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.OptionsElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.SyncElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.SyncKeyElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.TruncationElement;
import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.BodyPreferenceElement;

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

public class JobFetchSync extends JobSyncProxy {
	private String mFetchId;
	private String mCollectionId;
	private final JobSyncProxy.Configure mConfigure;
	/**
	 * Selection arguments for the delete, reused and filled in commitStatus in the order server
	 * id, mailbox key.
	 */
	private String[] mBindArguments = new String[2];

	/**
	 * Matches messages by server id and owning mailbox; both are bound from mBindArguments.
	 */
	private static final String WHERE_SERVER_ID_AND_MAILBOX_KEY = "syncServerId=? and mailboxKey=?";

	public JobFetchSync(Context context, EASCommandBase.CommandNotifier notifier,
			AbstractJobSyncAdapter target, JobSyncProxy.Configure configure,
			String collectionId, String fetchId) throws IOException {
		super(context, notifier, target, collectionId);
		mConfigure = configure;
		mFetchId = fetchId;
		mCollectionId = collectionId;
	}

	@Override
	protected boolean isFetchSync() {
		// Marks this job as a fetch sync to its JobSyncProxy base.
		return true;
	}

	@Override
	protected EASCommandBase makeupSyncCommand(Properties prop,
			AbstractJobSyncAdapter target, SyncKeyElement asSyncKey,
			ClassElement asKlass, CollectionIdElement asCollectionId)
			throws IllegalArgumentException, EASClientException,
			EASVersionException, PolicyException, MalformedURLException,
			ProtocolException, ClientProtocolException,
			HttpResponseException, SSLException, UnknownHostException,
			SocketException, SocketTimeoutException, InterruptedIOException,
			IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {

		// A fetch needs the sync key, class, collection id and the item's server id; if any is
		// missing, the job is unsupported.
		if (asSyncKey == null || asKlass == null || asCollectionId == null
				|| mFetchId == null) {
			throw new Exceptions.UnSupportedJobException();
		}
		// The search pseudo-mailbox cannot be fetched from, so it is rejected the same way.
		if ("__search_mailbox__".equals(asCollectionId
				.value())) {
			throw new Exceptions.UnSupportedJobException();
		}

		// fetchConfig runs before the Configure fields are read below.
		mConfigure.fetchConfig();

		BodyPreferenceElement[] aBodyPreference = JobSyncProxy.createBodyPreferenceElement(
				mConfigure.htmlEmailAllowed, mConfigure.bodyType,
				mConfigure.truncationSize, mConfigure.htmlTruncationSize,
				mConfigure.fetchMethod);

		CollectionElement[] aCollection = new CollectionElement[1];
		// Truncation NONE is sent, so the body size is governed by the body preferences.
		int truncationElement = TruncationElement.NONE.enumValue();

		OptionsElement optionsElement = OptionsElement
				.createInstance(Integer.valueOf(truncationElement), aBodyPreference);

		// Exactly one Fetch command, for mFetchId.
		FetchElement[] aFetchElement = new FetchElement[] { FetchElement.createInstance(mFetchId) };
		CommandsElement commands = CommandsElement.createInstance(aFetchElement);

		// GetChanges is false, so the request asks only for the fetched item and not for pending
		// changes.
		aCollection[0] = CollectionElement.createInstance(asKlass, asSyncKey,
				null, asCollectionId, null, null,
				GetChangesElement.createInstance(false), null,
				optionsElement, commands);

		SyncElement syncElement = SyncElement.createInstance(aCollection);

		return new CommandSync(mContext, prop, syncElement, asKlass);

	}

	@Override
	protected void commitStatus(int status) {
		ContentResolver cr = mContext.getContentResolver();
		switch (status) {
		// In EAS Sync, status 8 means the object was not found on the server, so the local copy is
		// removed; every other status is ignored.
		case 8:
			// Remove the local message matching the fetched server id
			mBindArguments[0] = mFetchId;
			mBindArguments[1]= mCollectionId;
			// The mailbox key is compared with the collection id given to the constructor, for
			// example syncServerId = mFetchId and mailboxKey = mCollectionId.
			cr.delete(EmailContent.Message.CONTENT_URI, WHERE_SERVER_ID_AND_MAILBOX_KEY, mBindArguments);
			break;
		default:
			break;
		}
	}

}
