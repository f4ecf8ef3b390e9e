/*
 * Sends an already written RFC822 message file as a SendMail command, passing along the caller's
 * save-in-sent flag. The constructor keeps the file, the flag and the service account's email
 * address for logging. makeupEASCommand rejects a null file and builds the command. handleResponse
 * only logs the response and returns a fixed code.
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
import com.rentebex.eas.engine.protocol.client.request.RequestSendMail;
import com.rentebex.eas.engine.protocol.client.response.EASResponse;
import com.rentebex.eas.engine.protocol.client.response.ResponseSendMail;
import com.rentebex.eas.engine.protocol.command.CommandSendMail;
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

public class JobSendMail extends Job {
	private final File mRFC822File;
	private boolean mIsSaveInSent = false;
	
	private String mRequriedAccountName;
	
	public JobSendMail(Context context, EasSyncService service, File rfc822File, File wbxmlFile, 
			String accountId, String rmTemplateId, String uniqueId, double protocolVersion, boolean saveInSent) {
		super(context, service);
		
		mIsSaveInSent = saveInSent;
		mRFC822File = rfc822File;
		
		// account name used in the response log
		if(service.mAccount != null) {
			// service must be non-null; when it has no account, the log shows unknown instead of
			// an address.
			mRequriedAccountName = service.mAccount.mEmailAddress;
		} else {
			mRequriedAccountName = "unknown";
		}
	}
	
	@Override
	protected EASCommandBase makeupEASCommand(Properties easProperties)
		throws IllegalArgumentException, EASClientException,
		EASVersionException, PolicyException, MalformedURLException,
		ProtocolException, ClientProtocolException, HttpResponseException,
		SSLException, UnknownHostException, SocketException,
		SocketTimeoutException, InterruptedIOException, IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {
		
		// Checked when the command is built, so a null file fails with IllegalArgumentException at
		// send time rather than in the constructor.
		if(this.mRFC822File == null) {
			throw new IllegalArgumentException("RFC822File should not be NULL.");
		}
		
		return new CommandSendMail(mContext, easProperties, mRFC822File, mIsSaveInSent);
	}

	@Override
	protected int handleResponse(EASRequest request, EASResponse response)
		throws EASResponseException, Exceptions.StorageNotReadyException,
		Exceptions.StorageLowException, EASClientException {

		final RequestSendMail requestSendMail = (RequestSendMail) request;
		final ResponseSendMail responseSendMail = (ResponseSendMail) response;
		Assert.assertNotNull(requestSendMail);
		Assert.assertNotNull(responseSendMail);
		try {
			// This string includes the whole response text, which can be very large. An
			// OutOfMemoryError while building it is swallowed, so logging never fails the job.
			LogWriter.p("JobSendMail", "=== SendMail request body (2007 and earlier)=== " + "\nAccount:" + mRequriedAccountName +
					"\nVersion:0.7.4" + "\n" + responseSendMail);
		} catch (OutOfMemoryError e) {
			// the response is too large to log; skip it
		}
		
		// Always returns 1 whatever the response holds; the only checks on the response are the
		// non-null assertions above.
		return 1;
	}
}
