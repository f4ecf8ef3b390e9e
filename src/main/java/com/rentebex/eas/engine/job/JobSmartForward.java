/*
 * Sends a stored RFC822 message to the server as an ActiveSync SmartForward of an existing item.
 * The constructor decides how the source item is addressed: by a long id when it came from the
 * search mailbox, or by folder and item ids otherwise. It also drops the message file when no
 * collection is given. makeupEASCommand refuses to build a command without that file.
 * handleResponse only logs the reply and reports status 1.
 */
package com.rentebex.eas.engine.job;

import android.content.Context;

import com.rentebex.eas.Exceptions;
import com.rentebex.eas.LogWriter;
import com.rentebex.eas.engine.EasSyncService;
import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.EASRequest;
import com.rentebex.eas.engine.protocol.client.request.RequestSmartForward;
import com.rentebex.eas.engine.protocol.client.response.EASResponse;
import com.rentebex.eas.engine.protocol.client.response.ResponseSmartForward;
import com.rentebex.eas.engine.protocol.command.CommandSmartForward;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;

import java.io.File;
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

public class JobSmartForward extends Job {

	/**
	 * Set to null by the constructor when no collection id is given, which makes makeupEASCommand
	 * throw.
	 */
	private File mRFC822File;
	private boolean mIsSaveInSent = false;
	/**
	 * Either mLongId is set, or mFolderId and mItemId are set, depending on the collection id; all
	 * three stay null when the collection id is null.
	 */
	String mFolderId = null, mItemId = null, mLongId = null;
	String mInstanceId = null;
	/**
	 * Used only in log output.
	 */
	private String mRequriedAccountName;

	/**
	 * Only the context, service, message file, instance id, collection id, item id and save flag
	 * are read here.
	 */
	public JobSmartForward(Context context, EasSyncService service,
			File reqRFC822File, File reqWBXMLFile, String reqTemplateFileUri,
			String reqTemplateServerId, boolean reqReplaceMime,
			String instanceId, String reqCollectionId,
			String reqItemServerId, String uniqueId, double version, boolean saveInSent) {
		super(context, service);

		mIsSaveInSent = saveInSent;
		mRFC822File = reqRFC822File;
		mInstanceId = instanceId;
		// A null collection id leaves the job unable to build a command, because the file
		// reference is cleared below.
		if (reqCollectionId != null) {
			// Example: collection "__search_mailbox__" with item "A" sets mLongId to "A" and
			// leaves both folder and item ids null.
			if (reqCollectionId
					.equals("__search_mailbox__")) {
				mLongId = reqItemServerId;
			} else {
				mFolderId = reqCollectionId;
				mItemId = reqItemServerId;
			}
			mRFC822File = reqRFC822File;
		} else {
			mRFC822File = null;
		}
		// When the service has no account, the text "unknown" stands in so the log line can still
		// be built.
		if (service.mAccount != null) {
			mRequriedAccountName = service.mAccount.mEmailAddress;
		} else {
			mRequriedAccountName = "unknown";
		}
	}

	@Override
	protected EASCommandBase makeupEASCommand(Properties prop)
			throws IllegalArgumentException, EASClientException,
			EASVersionException, PolicyException, MalformedURLException,
			ProtocolException, ClientProtocolException,
			HttpResponseException, SSLException, UnknownHostException,
			SocketException, SocketTimeoutException,
			InterruptedIOException, IOException, Exceptions.StorageNotReadyException,
			Exceptions.UnSupportedJobException {

		// Only the file is checked; null folder, item or long ids reach CommandSmartForward
		// unchanged.
		if (mRFC822File == null) {
			throw new IllegalArgumentException(
					"ServerId and RFC822File should not be NULL.");
		}

		// The ids go in the order folder, item, long id, instance id, followed by the save-in-sent
		// flag.
		CommandSmartForward command = new CommandSmartForward(mContext, prop,
				mRFC822File, mFolderId, mItemId, mLongId, mInstanceId, mIsSaveInSent);

		return command;
	}

	@Override
	protected int handleResponse(EASRequest request, EASResponse response)
			throws EASResponseException, Exceptions.StorageNotReadyException,
			Exceptions.StorageLowException, EASClientException {

		// The casts expect the SmartForward request and response types; the assertions then fail
		// on null.
		RequestSmartForward requestSmartForward = (RequestSmartForward) request;
		ResponseSmartForward responseSmartForward = (ResponseSmartForward) response;

		Assert.assertNotNull(requestSmartForward);
		Assert.assertNotNull(responseSmartForward);

		// An OutOfMemoryError while building the log text is caught and ignored, so logging cannot
		// stop the job from returning its status.
		try {
			LogWriter.p(
					"JobSmartForward",
					"=== SmartForward request body (2007 and earlier)=== \nAccount:"
							+ mRequriedAccountName
							+ "\nVersion:0.7.4\n"
							+ responseSmartForward);
		} catch (OutOfMemoryError e) {

		}

		// The reply content is never inspected; this status is always 1.
		return 1;
	}
}
