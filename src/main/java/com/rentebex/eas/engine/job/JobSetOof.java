/*
 * Builds an Exchange ActiveSync Settings command that sets out-of-office state, then reads the
 * server's reply to it. makeupEASCommand turns the values stored by the constructor into a
 * Settings/Oof/Set element tree and wraps it in a CommandSettings. handleResponse checks each
 * layer of the reply in turn and returns the overall Settings status. The separate out-of-office
 * status is kept in mOofStatus, which is written only when that overall status is SUCCESS.
 */
package com.rentebex.eas.engine.job;

import android.content.Context;

import com.rentebex.eas.Exceptions;
import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.EASRequest;
import com.rentebex.eas.engine.protocol.client.request.RequestSettings;
import com.rentebex.eas.engine.protocol.client.response.EASResponse;
import com.rentebex.eas.engine.protocol.client.response.ResponseSettings;
import com.rentebex.eas.engine.protocol.command.CommandSettings;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.Settings.AppliesToExternalKnownElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.AppliesToExternalUnknownElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.AppliesToInternalElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.BodyTypeElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.EnabledElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.EndTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.OofElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.OofMessageElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.OofStateElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.ReplyMessageElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.SetElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.SettingsElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.StartTimeElement;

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

public class JobSetOof extends Job {

	/**
	 * Passed to OofStateElement.getInstance as is; zero also means no reply messages are attached
	 * to the request.
	 */
	private final int mOofState;
	private final String mStartTime;
	private final String mEndTime;
	/**
	 * Each enabled flag counts as true when nonzero, and each body type is HTML only when it
	 * equals 1, otherwise TEXT.
	 */
	private final int mInternalEnabled;
	private final String mInternalReplyMessage;
	private final int mInternalBodyType;

	private final int mExternalKnownEnabled;
	private final String mExternalKnownReplyMessage;
	private final int mExternalKnownBodyType;
	private final int mExternalUnknownEnabled;
	private final String mExternalUnknownReplyMessage;
	private final int mExternalUnknownBodyType;

	/**
	 * Package-visible result slot; it keeps its previous value (0 on a new job) whenever the
	 * Settings status is not SUCCESS.
	 */
	int mOofStatus;

	/**
	 * Stores every argument unchanged with no range checks; the time strings go straight into
	 * StartTimeElement and EndTimeElement later.
	 */
	public JobSetOof(Context context, EASCommandBase.CommandNotifier notifier,
			int oofState, String startTime, String endTime,
			int internalEnabled, String internalReplyMessage, int internalBodyType,
			int externalKnownEnabled, String eknownReplyMessage, int externalKnownBodyType,
			int extUnknownEnabled, String externalUnknownReplyMessage, int externalUnknownBodyType ) {
		super(context, notifier);

		mOofState = oofState;
		mStartTime = startTime;
		mEndTime = endTime;

		mInternalEnabled = internalEnabled;
		mInternalReplyMessage = internalReplyMessage;
		mInternalBodyType = internalBodyType;

		mExternalKnownEnabled = externalKnownEnabled;
		mExternalKnownReplyMessage = eknownReplyMessage;
		mExternalKnownBodyType = externalKnownBodyType;

		mExternalUnknownEnabled = extUnknownEnabled;
		mExternalUnknownReplyMessage = externalUnknownReplyMessage;
		mExternalUnknownBodyType = externalUnknownBodyType;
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

		// Stays null for state 0, so the Set element is built with no message array at all.
		OofMessageElement[] oofm = null;

		if ( mOofState != 0 ) {

			// The three entries cover internal, known external and unknown external senders in
			// that order. Each OofMessageElement receives exactly one AppliesTo element in its own
			// argument slot, with the other two slots null, so the argument position decides the
			// audience.
			oofm = new OofMessageElement[3];

			// Example: mInternalEnabled 2 gives EnabledElement.TRUE, and mInternalBodyType 2 gives
			// TEXT because only 1 maps to HTML.
			oofm[0] = new OofMessageElement(
					new AppliesToInternalElement(),
						null, null,
					mInternalEnabled != 0 ? EnabledElement.TRUE : EnabledElement.FALSE,
					new ReplyMessageElement(mInternalReplyMessage),
					mInternalBodyType == 1 ? BodyTypeElement.HTML : BodyTypeElement.TEXT );

			oofm[1] = new OofMessageElement(
						null,
					new AppliesToExternalKnownElement(),
							null,
					mExternalKnownEnabled != 0 ? EnabledElement.TRUE : EnabledElement.FALSE,
					new ReplyMessageElement(mExternalKnownReplyMessage),
					mExternalKnownBodyType == 1 ? BodyTypeElement.HTML : BodyTypeElement.TEXT );

			oofm[2] = new OofMessageElement(
						null,
						null,
					new AppliesToExternalUnknownElement(),
					mExternalUnknownEnabled != 0 ? EnabledElement.TRUE : EnabledElement.FALSE,
					new ReplyMessageElement(mExternalUnknownReplyMessage),
					mExternalUnknownBodyType == 1 ? BodyTypeElement.HTML : BodyTypeElement.TEXT );
		}

		// The start and end time elements are always created here, even when the state is 0 and
		// their strings may be null.
		SettingsElement settings = new SettingsElement( new OofElement( new SetElement(
				OofStateElement.getInstance( mOofState ),
				new StartTimeElement(mStartTime),
				new EndTimeElement(mEndTime),
				oofm  ) ) );

		return new CommandSettings(mContext, prop, settings);
	}

	@Override
	protected int handleResponse(EASRequest request, EASResponse response)
			throws EASResponseException {

		// The casts expect the settings request and response types; any other type fails here with
		// ClassCastException before the null assertions run.
		RequestSettings requestSettings = (RequestSettings)request;
		ResponseSettings responseSettings = (ResponseSettings)response;
	    Assert.assertNotNull(requestSettings);
	    Assert.assertNotNull(responseSettings);

	    // Checks go outermost first: the top element, then the status, then the oof element and
	    // its status. Each missing layer raises EASResponseException.
	    if ( responseSettings.getTopElement() == null ) {
	    	throw new EASResponseException("Empty Settings response.");
	    }

		SettingsElement.StatusElement status = responseSettings.getStatus();

		if ( status == null ) {
			throw new EASResponseException("Null Settings status.");
		}

		// On any other status, the oof element is not read and its enum value is returned
		// directly.
		if ( status == SettingsElement.StatusElement.SUCCESS ) {

			OofElement oof = responseSettings.getOof();

			if ( oof == null ) {
				throw new EASResponseException("Null Settings oof.");
			}

			OofElement.StatusElement oofStatus = oof.getOofStatus();

			if ( oofStatus == null ) {
				throw new EASResponseException("Null Settings oof status");
			}

			mOofStatus = oofStatus.enumValue();
		}

		// Returns the Settings-level status, not the oof status; callers read mOofStatus for the
		// latter.
		return status.enumValue();
	}

}
