/*
 * Fetches the full MIME content of one email with an AirSync Sync request and stores the parsed
 * body and a snippet in the local email provider. makeupEASCommand builds a Sync holding one Email
 * collection that asks for no changes and carries a single Fetch of the item's server id with MIME
 * options. Once both the sync and fetch statuses are 1, handleResponse opens the file named by the
 * response's MIME data and parses it. It writes the body as HTML into the body row and a snippet
 * into the message row, then deletes the file. Parse and IO failures become negative status codes
 * instead of exceptions.
 */
package com.rentebex.eas.engine.job;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.TextUtilities;
import com.rentebex.eas.Exceptions;
import com.rentebex.eas.Utils;
import com.rentebex.eas.engine.eml.EmlEmail;
import com.rentebex.eas.engine.eml.EmlParser;
import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.EASRequest;
import com.rentebex.eas.engine.protocol.client.request.RequestMimeFetch;
import com.rentebex.eas.engine.protocol.client.response.EASResponse;
import com.rentebex.eas.engine.protocol.client.response.ResponseMimeFetch;
import com.rentebex.eas.engine.protocol.command.CommandMimeFetch;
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

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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
import org.w3c.www.mime.MimeParserException;
import org.w3c.www.mime.MimeTypeFormatException;

public class JobMimeFetchSync extends Job {
	
	/**
	 * mItemId is the server id named in the Fetch. mItemRowId and mAccountRowId are the local row
	 * ids handed to the parser and used to find the body and message rows to update.
	 */
	private final String mCollectionId;
	private final String mItemId;
	private final String mSyncKey;
	private long mItemRowId;
	private long mAccountRowId;
	
	public JobMimeFetchSync(Context context, EASCommandBase.CommandNotifier notifier, 
			String syncKey, String collectionId, EmailContent.Message msg) 
					throws IOException{
		super(context, notifier);

		mCollectionId = collectionId;
		mItemId = msg.mServerId;
		mItemRowId = msg.mId;
		mAccountRowId = msg.mAccountKey;
		mSyncKey = syncKey;
	}
	
	@Override
	public boolean isTrySyncAtException(Exception e) {
		if (e instanceof SocketTimeoutException) {
			return false;
		}
		return true;
	}
	
	@Override
	protected EASCommandBase makeupEASCommand(Properties prop) 
			throws IllegalArgumentException, EASClientException, EASVersionException, 
			PolicyException, MalformedURLException, ProtocolException, 
			ClientProtocolException, HttpResponseException, SSLException,
			UnknownHostException, SocketException, SocketTimeoutException, 
			InterruptedIOException, IOException, Exceptions.StorageNotReadyException,
			Exceptions.UnSupportedJobException {
		
		CollectionElement collection[] = new CollectionElement[1];
		
		OptionsElement options =
				OptionsElement.createMimeInstance();
		ClassElement asKlass = 
				ClassElement.createInstance("Email");
		CollectionIdElement asCollectionId = 
				CollectionIdElement.createInstance(mCollectionId);
		SyncKeyElement asSyncKey = 
				SyncKeyElement.createInstance(mSyncKey);
		CommandsElement commands = CommandsElement.createInstance
				(new FetchElement[]{FetchElement.createInstance(mItemId)});
		// GetChanges is false, so the collection asks only for the fetched item and not for
		// pending changes. The null arguments leave the other collection children out of the
		// request.
		collection[0] = CollectionElement.createInstance
				(asKlass, asSyncKey, null, asCollectionId, null, 
					null, GetChangesElement.createInstance(false), 
					null, options, commands);
		
		SyncElement sync = SyncElement.createInstance(collection);
		return new CommandMimeFetch(mContext, prop, sync, 30 * 1000);
	}

	/**
	 * Returns the sync status. That is the server's value when it is not 1, and it stays 1 when
	 * the fetch status is not 1 or no file exists. After a failure it is a local code: -999 for a
	 * missing file or a MIME error, -16 for other IO errors, and -106 for running out of memory.
	 * Example: sync 1 with fetch 8 returns 1, and nothing is written.
	 */
	@Override
	protected int handleResponse(EASRequest request, EASResponse response)
			throws EASResponseException, Exceptions.StorageNotReadyException, 
			Exceptions.StorageLowException, EASClientException {
		
		RequestMimeFetch requestMimeFetch = (RequestMimeFetch) request;
		ResponseMimeFetch responseMimeFetch = (ResponseMimeFetch) response;
		
		Assert.assertNotNull(requestMimeFetch);
		Assert.assertNotNull(responseMimeFetch);
		
		int syncStatus = responseMimeFetch.getSyncStatus();
		if (syncStatus == 1) {
			int fetchStatus = responseMimeFetch.getFetchStatus();
			if (fetchStatus == 1) {
				String mimeFileName = responseMimeFetch.getMimeData();
				// An empty file name leaves nothing to parse, so no provider row is touched.
				if (!TextUtils.isEmpty(mimeFileName)) {
					File localFile = null;
					BufferedInputStream bufIs = null;
					localFile = new File(mimeFileName);
					if (localFile.exists()) {
						try {
							bufIs = new BufferedInputStream(
									new FileInputStream(localFile));

							EmlParser parser = EmlParser.
									createEml(mContext, mAccountRowId, mItemRowId, false);
							// Attachment use is turned off before parse is called.
							parser.useAttachment(false);
							parser.parse(bufIs);
							EmlEmail email = parser.getResult();
							//update the body table
							ContentValues values = new ContentValues();
							String htmlBody = email.getBody();
							// The body is stored only as HTML, and textContent is nulled so no
							// older plain-text body remains beside it.
							values.put("htmlContent", htmlBody);
							values.putNull("textContent");
							// if update failed, fall back to the distributed body update.
							if (!EmailContent.Body.updateBodyWithMessageId(mContext, 
									mItemRowId, values)) {
								Utils.updateBodyByDistributed(mContext, mItemRowId, 
										email.getBody(), "htmlContent");
								Log.i("JobMimeFetchSync", "distributed body.");
							}
							// update snippet in email table
							values.clear();
							// The snippet is derived from the HTML body and written only when that
							// body is non-empty. An empty body keeps the message's existing
							// snippet.
							if(!TextUtils.isEmpty(htmlBody)) {
								String snippet = TextUtilities.makeSnippetFromHtmlText(htmlBody);
								values.put("snippet", snippet);
								ContentResolver cr = mContext.getContentResolver();
								// The message row is addressed by appending mItemRowId to the
								// message content URI; no selection is used.
								cr.update(ContentUris.withAppendedId
										(EmailContent.Message.CONTENT_URI, mItemRowId), 
										values, null, null);
							}
						} catch (FileNotFoundException e) {
							syncStatus = -999;
						} catch (MimeTypeFormatException e) {
							syncStatus = -999;
						} catch (MimeParserException e) {
							syncStatus = -999;
						} catch (IOException e) {
							syncStatus = -16;
						} catch (OutOfMemoryError e) {
							// Running out of memory while parsing becomes status -106 instead of
							// propagating out of the job.
							syncStatus = -106;
						} finally {
							// The stream is closed and the MIME file deleted after success and
							// after every caught failure, so the file does not remain after this
							// call.
							if (bufIs != null){
								try {
									bufIs.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							if (localFile != null) {
								localFile.delete();
							}
						}
					}
				}
			}
		}
		return syncStatus;
	}
}
