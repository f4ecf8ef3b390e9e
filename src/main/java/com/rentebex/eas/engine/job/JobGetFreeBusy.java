/*
 * Asks the server, through a ResolveRecipients request, for the availability of a set of mail
 * addresses within a start/end window. It then turns the reply into one FreeBusyData record per
 * recipient in the caller-supplied FreeBusyResult. The constructor wraps each address as a
 * ToElement, makeupEASCommand packages them with the time window into a CommandResolveRecipients,
 * and handleResponse reads the returned response elements and fills mResult. parseElement does
 * nothing, so every result reaches the caller through handleResponse.
 */
package com.rentebex.eas.engine.job;

import android.content.Context;

import com.rentebex.eas.Exceptions;
import com.rentebex.eas.LogWriter;
import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.EASRequest;
import com.rentebex.eas.engine.protocol.client.request.RequestResolveRecipients;
import com.rentebex.eas.engine.protocol.client.response.EASResponse;
import com.rentebex.eas.engine.protocol.client.response.ResponseResolveRecipients;
import com.rentebex.eas.engine.protocol.command.CommandResolveRecipients;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.ResolveRecipients.AvailabilityElement;
import com.rentebex.eas.engine.protocol.namespace.ResolveRecipients.OptionsElement;
import com.rentebex.eas.engine.protocol.namespace.ResolveRecipients.ResolveRecipientsElement;
import com.rentebex.eas.engine.protocol.namespace.ResolveRecipients.ResponseElement;
import com.rentebex.eas.engine.protocol.namespace.ResolveRecipients.StatusElement;
import com.rentebex.eas.engine.protocol.namespace.ResolveRecipients.ToElement;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;
import com.rentebex.eas.engine.provider.FreeBusyResult;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Properties;

import javax.net.ssl.SSLException;

import junit.framework.Assert;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public class JobGetFreeBusy extends Job
{
	private static final String TAG = "GetFreeBusyJob";
	/**
	 * One ToElement per address, in the order given; filled once in the constructor and reused
	 * whenever makeupEASCommand builds the command.
	 */
	private final ArrayList<ToElement> mToElements = new ArrayList<ToElement>();
	private final String mStart;
	private final String mEnd;
	/**
	 * Public and owned by the caller, who reads the collected records or errorCode after the job
	 * runs; this class only appends records or sets errorCode.
	 */
	public final FreeBusyResult mResult;
	
	/**
	 * Get the FreeBusy status of a list of users specified by mail address.
	 * 
	 * @param context
	 *            the <code>Context</code> of the calling application or
	 *            service. Should be the calling Activity or Service.
	 * @param commandNotifier
	 *            not <code>null</code> if you want notification on connection
	 *            status. <code>null</code> otherwise. Since many applications
	 *            don't care about these states, this is the default behavior.
	 * 
	 */
	public JobGetFreeBusy(Context context, EASCommandBase.CommandNotifier commandNotifier, String[] mails, String start, String end, FreeBusyResult result)
	{
		super(context, commandNotifier);
		// A null mails array throws NullPointerException here; an empty one produces a request
		// with no recipients.
		for(int i=0; i<mails.length; i++) {
			mToElements.add(new ToElement(mails[i]));
		}
		mStart = start;
		mEnd = end;
		mResult = result;
	}

	@Override
	int parseElement(TopLevelElement element) throws EASResponseException
	{
		// The response is evaluated in handleResponse.
		return 0;
	}
	
	@Override
	protected EASCommandBase makeupEASCommand(Properties proto) throws IllegalArgumentException, EASClientException, EASVersionException, PolicyException, MalformedURLException, ProtocolException, ClientProtocolException, HttpResponseException, SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException, IOException,
			Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException
	{
		// Only the availability option is set, built from mStart and mEnd exactly as passed; the
		// other option slots stay null.
		OptionsElement options = new OptionsElement(null, null, null, AvailabilityElement.createInstance(mStart, mEnd), null);
		// toArray with a zero-length array returns a new array, so the command holds its own copy
		// of the recipient list.
		ResolveRecipientsElement topElement = new ResolveRecipientsElement(mToElements.toArray(new ToElement[0]), options);
		return new CommandResolveRecipients(mContext, proto, topElement);
	}
	
	@Override
	protected int handleResponse(EASRequest easRequest, EASResponse easResponse) throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EASClientException
	{
		// The casts assume the request and response are the ResolveRecipients types; any other
		// type throws ClassCastException.
		RequestResolveRecipients request = (RequestResolveRecipients)easRequest;
		ResponseResolveRecipients response = (ResponseResolveRecipients)easResponse;
		Assert.assertNotNull(request);
		Assert.assertNotNull(response);
		
		// A missing top element or status is reported as EASResponseException before any record is
		// written.
		if(response.getTopElement() == null) {
			throw new EASResponseException("Empty Resolve response.");
		}
		StatusElement statusValue = response.getStatus();
		if(statusValue == null) {
			throw new EASResponseException("Null ResolveRecipients status.");
		}
		
		try {
			// Only an overall SUCCESS produces records; any other top-level status stores its enum
			// value in errorCode and adds nothing.
			if(statusValue == StatusElement.SUCCESS) {
				ResolveRecipientsElement result = response.getTopElement();
				for(ResponseElement elm : result.mResponse) {
					FreeBusyResult.FreeBusyData data = new FreeBusyResult.FreeBusyData();
					data.put("to", elm.mTo.value());
					// For a recipient whose own status is not SUCCESS, the record holds only "to"
					// and "status".
					data.put("status", elm.mStatus.value());
					if(elm.mStatus == StatusElement.SUCCESS) {
						// Only the first recipient entry is read; an empty array throws and ends
						// in the corrupted-data exception below.
						data.put("displayName", elm.mRecipient[0].mDisplayName.value());
						data.put("emailAddress", elm.mRecipient[0].mEmailAddress.value());
						// Example: a recipient resolves but its availability status is not
						// SUCCESS, so the record keeps to, displayName and emailAddress, has
						// status overwritten with SERVER_ERROR, and lacks mergedFreeBusy.
						if(elm.mRecipient[0].mAvailability.mStatus == StatusElement.SUCCESS) {
							data.put("mergedFreeBusy", elm.mRecipient[0].mAvailability.mMergedFreeBusy.value());
						} else {
							// A failed availability lookup is reported as a server error.
							data.put("status", StatusElement.SERVER_ERROR.value());
						}
					}
					// Records are added as each element is processed, so if a later element
					// throws, earlier records stay in mResult.
					mResult.addFreeBusyData(data);
				}
			} else {
				mResult.errorCode = statusValue.enumValue();
				LogWriter.e(TAG, "ResolveRecipients failed... " + statusValue);
			}
		} catch(Exception ex) {
			// Any exception while reading the response, such as a null field, becomes one
			// EASResponseException without the original cause.
			LogWriter.e(TAG, "Corrupted Data (ResolveRecipients/Availability)");
			throw new EASResponseException("Corrupted Data (ResolveRecipients/Availability)");
		}
		// The top-level status value is returned on both paths; on failure it equals the stored
		// errorCode.
		return statusValue.enumValue();
	}
}
