/*
 * Sends a stored RFC822 message to the server as an ActiveSync SmartReply to an existing item. The
 * constructor takes the instance id from the reqParentServerId argument. It chooses long-id
 * addressing for items from the search mailbox and folder-plus-item addressing for everything
 * else. makeupEASCommand needs the message file, which is cleared when no collection id is given.
 * handleResponse writes the reply to the log and always reports status 1.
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
import com.rentebex.eas.engine.protocol.client.request.RequestSmartReply;
import com.rentebex.eas.engine.protocol.client.response.EASResponse;
import com.rentebex.eas.engine.protocol.client.response.ResponseSmartReply;
import com.rentebex.eas.engine.protocol.command.CommandSmartReply;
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

public class JobSmartReply extends Job {

	/**
	 * Cleared in the constructor when the collection id is null, which makes makeupEASCommand
	 * reject the job.
	 */
	private File mRFC822File;
	private boolean mIsSaveInSent = false;
	/**
	 * Exactly one addressing style is filled in: mLongId, or mFolderId with mItemId. mInstanceId
	 * comes from reqParentServerId, not from instanceId.
	 */
	String mFolderId = null, mItemId = null, mLongId = null, mInstanceId = null;
	/**
	 * Appears only in the log line written by handleResponse.
	 */
	private String mRequriedAccountName;

	/**
	 * Of the arguments, only context, service, reqRFC822File, reqParentServerId, reqCollectionId,
	 * reqItemServerId and saveInSent affect the job.
	 */
	public JobSmartReply(Context context, EasSyncService service,
			File reqRFC822File, File reqWBXMLFile, String reqTemplateFileUri,
			String reqTemplateServerId, boolean reqReplaceMime,
			String reqParentServerId, String reqCollectionId,
			String reqItemServerId, String instanceId, double version, boolean saveInSent) {
		super(context, service);

		mIsSaveInSent = saveInSent;
		mInstanceId = reqParentServerId;
		mRFC822File = reqRFC822File;
		// With no collection id there is no source item to reply to, so the file reference is
		// dropped and command building then fails.
		if (reqCollectionId != null) {
			// Example: collection "__search_mailbox__" and item "B" give mLongId "B", with both
			// folder and item ids left null.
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
		// Falls back to the text "unknown" when the service carries no account.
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

		// Only the file is tested here; a null item id is handed on to CommandSmartReply
		// unchanged.
		if (mRFC822File == null) {
			throw new IllegalArgumentException(
					"ServerId and RFC822File should not be NULL.");
		}

		// The instance id, which the outbox passes in the reqParentServerId slot, is passed through.
		CommandSmartReply command = new CommandSmartReply(mContext, prop,
				mRFC822File, mFolderId, mItemId, mLongId, mInstanceId,
				mIsSaveInSent);

		return command;
	}

	@Override
	protected int handleResponse(EASRequest request, EASResponse response)
			throws EASResponseException, Exceptions.StorageNotReadyException,
			Exceptions.StorageLowException, EASClientException {

		// Any response type other than the SmartReply one fails at the cast with
		// ClassCastException.
		RequestSmartReply requestSmartReply = (RequestSmartReply) request;
		ResponseSmartReply responseSmartReply = (ResponseSmartReply) response;

		Assert.assertNotNull(requestSmartReply);
		Assert.assertNotNull(responseSmartReply);

		// An OutOfMemoryError from concatenating the response text is swallowed so the method
		// still returns.
		try {
			LogWriter.p("JobSmartReply",
					"=== SmartReply request body (2007 and earlier)=== \nAccount:"
							+ mRequriedAccountName
							+ "\nVersion:0.7.4\n"
							+ responseSmartReply);
		} catch (OutOfMemoryError e) {

		}

		// The status is fixed at 1 regardless of what the response holds.
		return 1;
	}
}
