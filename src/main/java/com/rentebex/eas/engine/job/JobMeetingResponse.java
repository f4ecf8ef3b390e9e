/*
 * Sends an EAS MeetingResponse command that accepts, tentatively accepts or declines one meeting
 * request, then checks the server's reply. The meeting is named either by a collection id plus a
 * request id, or, when built through the long-id constructor, by a search result's LongId alone.
 * makeupEASCommand checks the ids, maps the numeric answer to a UserResponse element and wraps a
 * single Request in a MeetingResponse element. handleResponse reads the first Result's status and,
 * on success, calls parseElement. parseElement checks that the request id is echoed back and that
 * accepted or tentative answers carry a calendar id.
 */
package com.rentebex.eas.engine.job;

import android.content.Context;

import com.rentebex.eas.Exceptions;
import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.EASRequest;
import com.rentebex.eas.engine.protocol.client.response.EASResponse;
import com.rentebex.eas.engine.protocol.client.response.ResponseMeetingResponse;
import com.rentebex.eas.engine.protocol.command.CommandMeetingResponse;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.MeetingResponse.CalendarIdElement;
import com.rentebex.eas.engine.protocol.namespace.MeetingResponse.CollectionIdElement;
import com.rentebex.eas.engine.protocol.namespace.MeetingResponse.MeetingResponseElement;
import com.rentebex.eas.engine.protocol.namespace.MeetingResponse.RequestElement;
import com.rentebex.eas.engine.protocol.namespace.MeetingResponse.RequestIdElement;
import com.rentebex.eas.engine.protocol.namespace.MeetingResponse.ResultElement;
import com.rentebex.eas.engine.protocol.namespace.MeetingResponse.StatusElement;
import com.rentebex.eas.engine.protocol.namespace.MeetingResponse.UserResponseElement;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import com.rentebex.eas.engine.protocol.namespace.Search.LongIdElement;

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

public class JobMeetingResponse extends Job {

	private static final String TAG = JobMeetingResponse.class.getSimpleName();
	
	/**
	 * Must be 1, 2 or 3, as mapped in makeupEASCommand; any other value fails when the command is
	 * built. parseElement also uses it to decide whether a calendar id is required.
	 */
	private final int mUserResponse;
	private final String mCollectionId;
	/**
	 * Null when the job is built through the LongId constructor.
	 */
	private final String mRequestId;
	/** The LongId of a search result, which is answered without collection and request id. */
	private String mLongId;

	/**
	 * Delegates with a null requestId and then sets mLongId. A non-null LongId makes
	 * makeupEASCommand build the request from the LongId alone and makes parseElement skip the
	 * request id match.
	 */
	public JobMeetingResponse(Context context, EASCommandBase.CommandNotifier notifier,
			String collectionId, String longId, int userResponse) {
		this(context, notifier, userResponse, collectionId, null);
		mLongId = longId;
	}
	
	public JobMeetingResponse(Context context, EASCommandBase.CommandNotifier notifier, 
			int userResponse, String collectionId, String requestId) {
		super(context, notifier);
		
		mUserResponse = userResponse;
		mCollectionId = collectionId;
		mRequestId = requestId;
	}
	
	@Override
	protected EASCommandBase makeupEASCommand(Properties prop)
			throws IllegalArgumentException, EASClientException,
			EASVersionException, PolicyException, MalformedURLException,
			ProtocolException, ClientProtocolException, HttpResponseException,
			SSLException, UnknownHostException, SocketException,
			SocketTimeoutException, InterruptedIOException, IOException,
			Exceptions.StorageNotReadyException {
		
		CommandMeetingResponse command = null;
		
		// A LongId on its own is enough. Without one, both the collection id and the request id
		// are required, so a null request id with no LongId fails here.
		if (mLongId == null && (mCollectionId == null || mRequestId == null)) {
			throw new IllegalArgumentException("CollectionId/RequestId should not be NULL.");
		}
		
		// 1 = accepted, 2 = tentatively accepted, 3 = declined
		UserResponseElement usrResponse;
		// Example: a value of 2 sends TENTATIVELY_ACCEPTED, while 0 or 4 throws before any element
		// is built.
		switch (mUserResponse) {
		case 1:
			usrResponse = UserResponseElement.ACCEPTED;
			break;
		case 2:
			usrResponse = UserResponseElement.TENTATIVELY_ACCEPTED;
			break;
		case 3:
			usrResponse = UserResponseElement.DECLINED;
			break;
		default:
			throw new IllegalArgumentException("Unknown UserResponse: " + mUserResponse);
		}

		// The LongId branch passes null for both collection id and request id. The id branch
		// leaves the LongId out.
		RequestElement responseRequest = mLongId != null
				? new RequestElement(usrResponse, null, null, LongIdElement.createInstance(mLongId))
				: new RequestElement
				(usrResponse, new CollectionIdElement(mCollectionId), 
						new RequestIdElement(mRequestId));
		
		// Exactly one Request is sent per job, which is why the reply handling reads only index 0
		// of the results.
		RequestElement[] responseRequests = new RequestElement[1];
		responseRequests[0] = responseRequest;
	
		MeetingResponseElement meetingResponse = 
				new MeetingResponseElement(responseRequests);
		
		command = new CommandMeetingResponse(mContext, prop, meetingResponse);
		
		return command;
	}

	/**
	 * Returns the first result's status enum value, whether it means success or not. The checks in
	 * parseElement run only for SUCCESS, and a failed check throws rather than changing the
	 * returned value.
	 */
	@Override
	protected int handleResponse(EASRequest request, EASResponse response)
			throws EASResponseException, Exceptions.StorageNotReadyException,
			Exceptions.StorageLowException, EASClientException {
		
		ResponseMeetingResponse responseMeetingResponse = (ResponseMeetingResponse)response;
		Assert.assertNotNull(responseMeetingResponse);
		
		if (responseMeetingResponse.getTopElement() == null) {
			throw new EASResponseException("Empty MeetingResponse response.");
		}
		
		ResultElement[] results = responseMeetingResponse.getResult();
		if (results == null) {
			throw new EASResponseException("No MeetingResponse Result.");
		}
		
		StatusElement status = results[0].mStatus;
		if (status == null) {
			throw new EASResponseException("Null MeetingResponse Status.");
		}

		if (status == StatusElement.SUCCESS) {
			TopLevelElement tlElement = responseMeetingResponse.getTopElement();
			parseElement(tlElement);
		}
		return status.enumValue();	
	}

	/**
	 * Returns 1 when the checks pass. For id-based requests, the echoed RequestId must equal the
	 * one sent. For example, sending "5" and receiving "6" or no id throws. For LongId requests
	 * this match is skipped.
	 */
	int parseElement(TopLevelElement tlElement) throws EASResponseException {
		
		MeetingResponseElement meetingResponse = (MeetingResponseElement)tlElement;
		RequestIdElement requestId = meetingResponse.mResult[0].mRequestId;
		if (mLongId == null && (requestId == null || !requestId.value().equals(mRequestId))) {
			throw new EASResponseException("No matching MeetingResponse RequestId.");
		}
		
		// accepted or tentative responses must come back with a calendar id
		if (mUserResponse == 1 || 
				mUserResponse == 2) {
			CalendarIdElement calendarId = meetingResponse.mResult[0].mCalendarId;
			if (calendarId == null) {
				throw new EASResponseException("No MeetingResponse CalendarId.");
			}
		}
		return 1;
	}
}
