/*
 * Builds an EAS Settings request that reads the out-of-office configuration, and copies the
 * server's answer into public fields that callers read afterwards. makeupEASCommand nests a Get
 * element carrying the chosen body type inside Oof and Settings elements and wraps it in a
 * CommandSettings. handleResponse checks the top element and the overall status, and only on
 * success passes the tree to parseElement. parseElement records the oof status, state, start time
 * and end time, then parseOofMeassages fills the per-audience flags, reply texts and body types.
 * Anything the server omits keeps the defaults set in the constructor.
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
import com.rentebex.eas.engine.protocol.namespace.Settings.BodyTypeElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.EndTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.GetElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.OofElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.OofMessageElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.OofStateElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.SettingsElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.StartTimeElement;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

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

public class JobGetOof extends Job {

	/**
	 * Body type sent in the Get request, chosen once in the constructor and never changed.
	 */
	private final BodyTypeElement mBodyType;
	
	/**
	 * Enum value of the Oof element's own status, set by parseElement. This is separate from the
	 * Settings status that handleResponse returns.
	 */
	public int mOofStatus;
	/**
	 * Oof state enum value; when the server sends no state it holds DISABLED's value.
	 */
	public int mOofState;
	/**
	 * Start and end times are copied as the raw strings from the response, and are null when the
	 * element is absent.
	 */
	public String mOofStartTime;
	public String mOofEndTime;
	/**
	 * The Exist flags record whether any message for that audience appeared at all. The Enabled
	 * flags hold that message's Enabled value, where any nonzero enum value counts as true.
	 */
	public boolean mAppliesToInternalExist;
	public boolean mAppliesToExternalKnownExist;
	public boolean mAppliesToExternalUnknownExist;
	public boolean mAppliesToInternalEnabled;
	public boolean mAppliesToExternalKnownEnabled;
	public boolean mAppliesToExternalUnknownEnabled;
	/**
	 * Reply texts stay null until a matching message supplies one. Body types start as TEXT's
	 * value and are overwritten only by a message that carries its own BodyType.
	 */
	public String mInternalReplyMessage;
	public String mExternalKnownReplyMessage;
	public String mExternalUnknownReplyMessage;
	public String mInternalReplyBodyType;
	public String mExternalKnownReplyBodyType;
	public String mExternalUnknownReplyBodyType;
	
	/**
	 * Example: a bodyType of 1 requests HTML, while 0, 2 or any other number requests TEXT.
	 */
	public JobGetOof(Context context, EASCommandBase.CommandNotifier notifier, int bodyType) {
		super(context, notifier);
		// 1 selects HTML, anything else plain text
		if (bodyType == 1)
			mBodyType = BodyTypeElement.HTML;
		else
			mBodyType = BodyTypeElement.TEXT;
		// Every per-audience result starts out as absent, disabled, without text and TEXT. A
		// response that lacks an audience therefore leaves that audience in this state.
		mAppliesToInternalExist = false;
		mAppliesToExternalKnownExist = false;
		mAppliesToExternalUnknownExist = false;
		mAppliesToInternalEnabled = false;
		mAppliesToExternalKnownEnabled = false;
		mAppliesToExternalUnknownEnabled = false;
        mInternalReplyMessage = null;
        mExternalKnownReplyMessage = null;
        mExternalUnknownReplyMessage = null;
        mInternalReplyBodyType = BodyTypeElement.TEXT.value();
        mExternalKnownReplyBodyType = BodyTypeElement.TEXT.value();
        mExternalUnknownReplyBodyType = BodyTypeElement.TEXT.value();
	}

	@Override
	protected EASCommandBase makeupEASCommand(Properties prop) 
			throws IllegalArgumentException, EASClientException, EASVersionException, 
			PolicyException, MalformedURLException, ProtocolException, 
			ClientProtocolException, HttpResponseException, SSLException,
			UnknownHostException, SocketException, SocketTimeoutException, 
			InterruptedIOException, IOException, Exceptions.StorageNotReadyException,
			Exceptions.UnSupportedJobException {
		
		if (mBodyType == null) {
			throw new IllegalArgumentException("BodyType should not be NULL.");
		}
		
		// The request tree is Settings > Oof > Get, and the body type is the only parameter it
		// carries.
		GetElement get = new GetElement(mBodyType);
		OofElement oof = new OofElement(get);
		SettingsElement settings = new SettingsElement(oof);
		CommandSettings command;
		command = new CommandSettings(mContext, prop, settings);
		return command;
	}
	
	/**
	 * Returns the Settings status enum value whatever it is. The out-of-office fields are filled
	 * only when that status is SUCCESS, so callers must check the result before reading them. A
	 * missing top element or a missing status throws EASResponseException instead.
	 */
	@Override
	protected int handleResponse(EASRequest request, EASResponse response)
			throws EASResponseException {
		
		RequestSettings requestSettings = (RequestSettings)request;
		ResponseSettings responseSettings = (ResponseSettings)response;
		
		Assert.assertNotNull(requestSettings);
		Assert.assertNotNull(responseSettings);
		
		if (responseSettings.getTopElement() == null) {
			throw new EASResponseException("Empty Settings response.");
		}
		
		SettingsElement.StatusElement status;
		status = responseSettings.getStatus();
		
		if (status == null) {
			throw new EASResponseException("Null Settings status.");
		}
		
		if (status == SettingsElement.StatusElement.SUCCESS) {
			TopLevelElement tlElement = responseSettings.getTopElement();
			parseElement(tlElement);
		}
		
		return status.enumValue();
	}

	/**
	 * Returns -999 without touching any field when the element is null or has no Oof child, and
	 * returns 1 after a full parse. A missing Oof status or Get element throws. A missing state,
	 * time or message list falls back to a default.
	 */
	public int parseElement(TopLevelElement tlElement)
			throws EASResponseException {
		
		int result;
		SettingsElement settings = (SettingsElement)tlElement;
		if (settings == null || settings.mOof == null) {
			return -999;
		}
		
		OofElement oof = settings.mOof;
		if (oof == null) {
			throw new EASResponseException("Null Settings oof.");
		}

		OofElement.StatusElement oofStatus = oof.getOofStatus();
		if (oofStatus == null) {
			throw new EASResponseException("Null Settings oof status.");
		}
		mOofStatus = oofStatus.enumValue();
		
		GetElement get = oof.getOofGetInfo();
		if (get == null) {
			throw new EASResponseException("Null Settings oof get.");
		}
		
		OofStateElement oofState = get.getOofState();
		if (oofState != null) {
			mOofState = oofState.enumValue();
		}
		else {
			// With no state element, out-of-office is treated as disabled.
			mOofState = OofStateElement.DISABLED.enumValue();
		}
		
		StartTimeElement startTime = get.getStartTime();
		if (startTime != null) {
			mOofStartTime = startTime.value();
		}
		else {
			mOofStartTime = null;
		}
		
		EndTimeElement endTime = get.getEndTime();
		if (endTime != null) {
			mOofEndTime = endTime.value();
		}
		else {
			mOofEndTime = null;
		}
		
		// The message list may be null; parseOofMeassages then leaves the per-audience defaults
		// untouched.
		parseOofMeassages(get.getOofMessageList());
		
		result = 1;
		return result;
	}
	
	/**
	 * Each message is routed by the first AppliesTo child it carries, checked in the order
	 * internal, external known, external unknown. A message that carries more than one of these
	 * counts only for the first. Enabled, ReplyMessage and BodyType each overwrite their field
	 * only when present, and a later message for the same audience overwrites an earlier one. A
	 * null array returns at once and null entries are skipped.
	 */
	private void parseOofMeassages(OofMessageElement[] messages) {
		if (messages == null)
			return;

		for (OofMessageElement oofMessage: messages) {
			if (oofMessage == null)
				continue;
			if (oofMessage.mAppliesToInternal != null) {
				mAppliesToInternalExist = true;
				if (oofMessage.mEnabled != null) {
					// Example: an Enabled enum value of 1 gives true and 0 gives false.
					mAppliesToInternalEnabled = 
							(oofMessage.mEnabled.enumValue() != 0);
				}
				if (oofMessage.mReplyMessage != null) {
					mInternalReplyMessage = oofMessage.mReplyMessage.value();
				}
				if (oofMessage.mBodyType != null) {
					mInternalReplyBodyType = oofMessage.mBodyType.value();
				}
			}
			else if (oofMessage.mAppliesToExternalKnown != null) {
				mAppliesToExternalKnownExist = true;
				if (oofMessage.mEnabled != null) {
					mAppliesToExternalKnownEnabled = 
							(oofMessage.mEnabled.enumValue() != 0);
				}
				if (oofMessage.mReplyMessage != null) {
					mExternalKnownReplyMessage = oofMessage.mReplyMessage.value();
				}
				if (oofMessage.mBodyType != null) {
					mExternalKnownReplyBodyType = oofMessage.mBodyType.value();
				}
			}
			else if (oofMessage.mAppliesToExternalUnknown != null) {
				mAppliesToExternalUnknownExist = true;
				if (oofMessage.mEnabled != null) {
					mAppliesToExternalUnknownEnabled = 
							(oofMessage.mEnabled.enumValue() != 0);
				}
				if (oofMessage.mReplyMessage != null) {
					mExternalUnknownReplyMessage = oofMessage.mReplyMessage.value();
				}
				if (oofMessage.mBodyType != null) {
					mExternalUnknownReplyBodyType = oofMessage.mBodyType.value();
				}
			}
		}
	}
}
