/*
 * Fetches one mail item's full MIME content through a Sync request and hands the command a file
 * path where it is stored for S/MIME handling. The constructor captures the sync key, the
 * collection id, the message's server id and the path. makeupEASCommand builds a Sync that
 * requests no changes and fetches only that item with MIME options. handleResponse checks the sync
 * status and then the fetch status, and requires a stored file path when both succeed.
 */
package com.rentebex.eas.engine.job;

import android.content.Context;

import com.android.emailcommon.provider.EmailContent;
import com.rentebex.eas.Exceptions;
import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.EASRequest;
import com.rentebex.eas.engine.protocol.client.request.RequestSignMimeFetch;
import com.rentebex.eas.engine.protocol.client.response.EASResponse;
import com.rentebex.eas.engine.protocol.client.response.ResponseSignMimeFetch;
import com.rentebex.eas.engine.protocol.command.CommandSignMimeFetch;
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
import com.rentebex.eas.engine.protocol.namespace.ItemOperations.StatusElement;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.net.ssl.SSLException;

import junit.framework.Assert;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public class JobSMimeFetchSync extends Job {
	private final String mCollectionId;
	private final String mItemId;
	private String mSMIMEPath;
	private final String mSyncKey;
	
	public JobSMimeFetchSync(final Context context,			
							 final EASCommandBase.CommandNotifier commandNotifier,
							 final String syncKey,
							 final String collectionId,
							 final EmailContent.Message message,
							 final String smimePath) throws IOException {
		
		super(context, commandNotifier);

		mCollectionId = collectionId;
		// message must be non-null; only its server id is kept, as the item to fetch.
		mItemId = message.mServerId;
		mSMIMEPath = smimePath;
		mSyncKey = syncKey;
	}
	
	@Override
	public boolean isTrySyncAtException(Exception e) {
		return !(e instanceof java.net.SocketTimeoutException);
	}
	
	@Override
	protected EASCommandBase makeupEASCommand (final Properties easProperties)
			throws IllegalArgumentException, EASClientException,
			EASVersionException, PolicyException, MalformedURLException,
			ProtocolException, ClientProtocolException, HttpResponseException,
			SSLException, UnknownHostException, SocketException,
			SocketTimeoutException, InterruptedIOException, IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {

		// A single collection of class Email. GetChanges is false, so the request asks for no
		// other changes, and Commands holds one Fetch for mItemId with MIME options.
		final CollectionElement[] collection = {
				CollectionElement.createInstance(

						// class
						ClassElement.createInstance("Email"),
						
						// sync key
						SyncKeyElement.createInstance(mSyncKey),
						
						null,
						
						// collectionId
						CollectionIdElement.createInstance(mCollectionId),
						
						null,
						
						null,
						
						// getChanges
						GetChangesElement.createInstance(false),
						
						null,
						
						// options: MIME
						OptionsElement.createMimeInstance(),
						
						// commands.fetch
						CommandsElement.createInstance(
								new FetchElement[] {
										FetchElement.createInstance(mItemId)
								}
						)
				)
		};
		
		// The path goes to the command rather than into the request body; the response later
		// reports where the data was written through getSignMimeDataPath.
		final SyncElement sync = SyncElement.createInstance(collection);

		// create a fetch command, pass the S/MIME
		// file path into this command.
		return new CommandSignMimeFetch(
				mContext,
				easProperties,
				sync,
				mSMIMEPath
		);
		
	}

	@Override
	protected int handleResponse(EASRequest request, EASResponse response)
			throws EASResponseException, Exceptions.StorageNotReadyException,
			Exceptions.StorageLowException, EASClientException {

		final RequestSignMimeFetch requestFetch = (RequestSignMimeFetch) request;
		final ResponseSignMimeFetch responseFetch = (ResponseSignMimeFetch) response;

		Assert.assertNotNull(requestFetch);
		Assert.assertNotNull(responseFetch);

		// The sync status is checked first, and the fetch status is read only when the sync
		// succeeded. The returned code is therefore the fetch status in that case and the sync
		// status otherwise.
		int statusCode = responseFetch.getSyncStatus();
		
		try {
			if (statusCode == StatusElement.SUCCESS.enumValue()) {
				statusCode = responseFetch.getFetchStatus();
				if (statusCode == StatusElement.SUCCESS.enumValue()) {
					final String res = responseFetch.getSignMimeDataPath();
					// Both statuses succeeded but no file path came back, which is reported as a
					// response error rather than as a status code.
					if(res == null) { 
						throw new EASResponseException("Failed to get sign mime file.");
					}
				}
			}
			return statusCode;
		} catch (SecurityException e) {
			// A SecurityException raised while reading the response is rethrown wrapped as
			// EASClientException, a type this method declares.
			throw new EASClientException(e);
		}
	}
}
