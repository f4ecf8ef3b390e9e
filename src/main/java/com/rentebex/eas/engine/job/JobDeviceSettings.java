/*
 * Sends an EAS Settings command that reports this device's model, IMEI, product name, OS, language
 * and phone number, and can also ask for user information. Unlike the Job subclasses, it sends the
 * command itself: run builds the element, calls sendCommand and checks the reply synchronously.
 * Any exception during that path is converted into a result code by
 * EasCommonException.handleException. The outcome is returned in a Bundle under "status_code".
 */
package com.rentebex.eas.engine.job;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.android.emailcommon.mail.MessagingException;
import com.rentebex.eas.Utils;
import com.rentebex.eas.engine.job.adapter.EasCommonException;
import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.client.response.ResponseSettings;
import com.rentebex.eas.engine.protocol.command.CommandSettings;
import com.rentebex.eas.engine.protocol.namespace.Settings.DeviceInformationElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.FriendlyNameElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.GetElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.IMEIElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.ModelElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.OSElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.OSLanguageElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.PhoneNumberElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.SetElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.SettingsElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.UserInformationElement;

import java.util.Locale;
import java.util.Properties;

import junit.framework.Assert;

public class JobDeviceSettings {

	private final Context context;
	/**
	 * Connection properties passed to CommandSettings; the constructor guarantees they are
	 * non-null.
	 */
	private Properties properties;

	/**
	 * When true, a UserInformation element holding an empty Get is added so the server returns
	 * user details.
	 */
	private boolean mRequestUserInfo;
	
	public JobDeviceSettings(Context context, Properties _properties, boolean requestUserInfo) throws MessagingException {
		// Null properties are rejected at construction with a MessagingException instead of
		// failing later inside run.
		if (_properties == null) {
			throw new MessagingException(5);
		}
		this.context = context;
		this.properties = _properties;
		mRequestUserInfo = requestUserInfo;
	}

	/**
	 * supportSMS would ask for outbound SMS; the Settings Set element carries no such field, so
	 * only the device information and the user-information request are sent.
	 */
	public JobDeviceSettings(Context context, Properties _properties, boolean supportSMS,
			boolean requestUserInfo) throws MessagingException {
		this(context, _properties, requestUserInfo);
	}

	/**
	 * Builds the Settings tree from Build fields and TelephonyManager; for example release "4.4"
	 * and incremental "123" give the OS string "Android 4.4.123", and the default locale's display
	 * name is written in English.
	 */
	private SettingsElement makeElement() {
		String model = android.os.Build.MODEL;
		String incremental = android.os.Build.VERSION.INCREMENTAL;
		String release = android.os.Build.VERSION.RELEASE;
		String name = android.os.Build.PRODUCT;
		Utils.getBrand();

		String osLang = Locale.getDefault().getDisplayName(Locale.US);

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String numberStr = tm.getLine1Number();

		// Stays null when user information is not requested, and that null is passed straight into
		// the SettingsElement.
		UserInformationElement userInfo = null;
		if (mRequestUserInfo) {
			userInfo = new UserInformationElement(new GetElement());
		}
		return new SettingsElement(
				new DeviceInformationElement(new SetElement(new ModelElement(model), new IMEIElement(tm.getDeviceId()),
						new FriendlyNameElement(name), new OSElement("Android " + release + "." + incremental),
						new OSLanguageElement(osLang), new PhoneNumberElement(numberStr))), userInfo);
	}
	
	/**
	 * Returns a Bundle whose "status_code" holds either the server's Settings status or the code
	 * chosen by handleException, so callers read a single int either way.
	 */
	public Bundle run(){
		Bundle bundle = new Bundle();
		int resultCode;
		try {
			SettingsElement settingsElement = makeElement();

			CommandSettings mCommandSettings = new CommandSettings(context, properties, settingsElement);
			
			ResponseSettings response = mCommandSettings.sendCommand();
			
			Assert.assertNotNull(response);

			if (response.getTopElement() == null) {
				throw new EASResponseException("Empty Settings response.");
			}

			SettingsElement.StatusElement status = response.getStatus();
			if (status == null) {
				throw new EASResponseException("Null Settings status.");
			}

			if (status != SettingsElement.StatusElement.SUCCESS) {
			}
			// Every non-null status, whether SUCCESS or a failure, is returned as its enum value.
			resultCode = status.enumValue();
		} catch (Exception e) {
			// The two EASResponseExceptions thrown above, as well as any network or building
			// errors, all end here and become a code.
			resultCode = EasCommonException.handleException(context, "JobOption", e);
		}
		bundle.putInt("status_code", resultCode);
		return bundle;
	}
	
	
}
