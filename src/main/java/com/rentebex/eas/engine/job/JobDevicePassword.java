/*
 * Sends an EAS Settings command whose only content is a new device password, and reports the
 * password status from the reply. makeupEASCommand nests mPassword inside Settings,
 * DevicePassword, Set and Password elements and wraps them in a CommandSettings. handleResponse
 * checks the reply step by step and chooses the result code.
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
import com.rentebex.eas.engine.protocol.namespace.Settings.DevicePasswordElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.PasswordElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.SetElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.SettingsElement;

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

/**
 * 此job只设置密码
 */
public class JobDevicePassword extends Job {

	private static final String TAG = JobDevicePassword.class.getSimpleName();

	/**
	 * Password value placed in the Set element; it is fixed for the life of the job.
	 */
	private final String mPassword;

	public JobDevicePassword(Context _context, EASCommandBase.CommandNotifier _serviceCallback, String password) {
		super(_context, _serviceCallback);

		mPassword = password;
	}

	@Override
	protected EASCommandBase makeupEASCommand(Properties _properties)
			throws IllegalArgumentException, EASClientException, EASVersionException, PolicyException,
			MalformedURLException, ProtocolException, ClientProtocolException, HttpResponseException, SSLException,
			UnknownHostException,
			SocketException, SocketTimeoutException, InterruptedIOException, IOException,
			Exceptions.StorageNotReadyException,
			Exceptions.UnSupportedJobException {
		CommandSettings settingsCommand = null;
		SettingsElement settingsElement = new SettingsElement(new DevicePasswordElement(new SetElement(
				new PasswordElement(mPassword))));
		settingsCommand = new CommandSettings(mContext, _properties, settingsElement);
		return settingsCommand;
	}

	@Override
	protected int handleResponse(EASRequest _request, EASResponse _response)
			throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException,
			EASClientException {
		// The casts assume the Settings request and response types; a null request or response
		// fails the assertions below.
		RequestSettings request = (RequestSettings) _request;
		ResponseSettings response = (ResponseSettings) _response;

		Assert.assertNotNull(request);
		Assert.assertNotNull(response);

		// Any overall status other than SUCCESS returns this default, so the server's own
		// non-success code is not passed on.
		int resultCode = SettingsElement.StatusElement.PROTOCOL_ERROR.enumValue();

		if (response.getTopElement() == null) {
			throw new EASResponseException("Empty Settings response.");
		}

		SettingsElement.StatusElement status = response.getStatus();
		if (status == null) {
			throw new EASResponseException("Null Settings status.");
		}

		// On overall success the result is the status inside the DevicePassword element, which can
		// itself report a failure even though the Settings command succeeded.
		if (status == SettingsElement.StatusElement.SUCCESS) {
			DevicePasswordElement dp = response.getDevicePassword();
			if (dp == null) {
				// A successful reply that lacks the DevicePassword element is treated as a
				// malformed response.
				throw new EASResponseException("Null Settings device password.");
			} else {
				resultCode = dp.mStatus.enumValue();
			}
		}

		return resultCode;
	}

}
