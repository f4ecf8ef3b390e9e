/*
 * Checks an Exchange ActiveSync server's capabilities with an OPTIONS command. The constructors
 * reject an empty account, password or host, then pack the connection settings into a Properties
 * object. run() builds a CommandOptions from those properties and a notifier, and copies the
 * reported protocol version and feature flags into a Bundle. Every run puts a status_code in that
 * Bundle. When a run fails, its exception is kept for getException.
 */
package com.rentebex.eas.engine.job;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.emailcommon.mail.MessagingException;
import com.rentebex.eas.engine.job.adapter.EasCommonException;
import com.rentebex.eas.engine.protocol.client.response.EASResponse;
import com.rentebex.eas.engine.protocol.command.CommandOptions;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;

import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class JobOption {
	private Properties properties;
	private EASCommandBase.CommandNotifier notifier;
	private final Context context;
	private Exception exception;
	/**
	 * This notifier ignores every callback. The first two constructors use it when the caller
	 * supplies none.
	 */
	private static EASCommandBase.CommandNotifier sBasicCommandNotifier = new EASCommandBase.CommandNotifier() {

		@Override
		public void onResponsePrepared(HttpRequestBase httpRequest, EASResponse response) {

		}

		@Override
		public void onRequestPrepared(HttpRequestBase httpRequest, int timeout) {

		}

		@Override
		public void onRequestExecuted(HttpRequestBase httpPost, HttpResponse httpResponse, int timeout) {

		}
	};

	/**
	 * Passes port 0, so the Port property is left out.
	 */
	public JobOption(final Context context, String account, String password, String host, boolean ssl,
			boolean trustSSL, String clientCertAlias) throws MessagingException {
		this(context, sBasicCommandNotifier, account, password, host, 0, ssl, trustSSL, clientCertAlias);
	}

	public JobOption(final Context context, String account, String password, String host, int port, boolean ssl,
			boolean trustSSL, String clientCertAlias) throws MessagingException {
		this(context, sBasicCommandNotifier, account, password, host, port, ssl, trustSSL, clientCertAlias);
	}

	public JobOption(final Context context, EASCommandBase.CommandNotifier commandNotifier, String account,
			String password, String host, int port, boolean ssl, boolean trustSSL, String clientCertAlias)
			throws MessagingException {
		// The check happens before any field is set, so a rejected input never yields a usable
		// object.
		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password) || TextUtils.isEmpty(host)) {
			throw new MessagingException(5);
		}
		this.context = context;
		properties = getAccountProperty(host, account, password, port, ssl, trustSSL, clientCertAlias);
		notifier = commandNotifier;
	}

	/**
	 * Null strings become empty values and booleans become "T" or "F". Port is written only when
	 * nonzero, so 443 gives "443" while 0 leaves the key absent.
	 */
	static Properties getAccountProperty(String sHost, String sUserName, String sPassword, int sPort, boolean sSsl,
			boolean sTrustSsl, String clientCertAlias) {
		Properties prop = new Properties();
		prop.setProperty("Host", (sHost != null) ? sHost : "");
		prop.setProperty("User", (sUserName != null) ? sUserName : "");
		prop.setProperty("Password", (sPassword != null) ? sPassword : "");
		prop.setProperty("UseSSL", sSsl ? "T" : "F");
		prop.setProperty("UseTrustSSL", sTrustSsl ? "T" : "F");
		prop.setProperty("ClientCertAlias", (clientCertAlias != null) ? clientCertAlias : "");
		if (sPort != 0) {
			prop.setProperty("Port", String.valueOf(sPort));
		}
		return prop;
	}

	public Bundle run() {
		int exitReason;
		Bundle bundle = new Bundle();
		// Status 1 is what a run reports when nothing throws.
		exitReason = 1;
		try {
			CommandOptions commandOptions = new CommandOptions(context, properties, notifier);
			bundle.putString("protocol_version", commandOptions.getProtocolVersion().toString());
			bundle.putString("server_as_version", commandOptions.getServerASVerion());
			bundle.putString("use_provision", commandOptions.getProvisionUse());
			bundle.putString("use_setting", commandOptions.getSettingsUse());
			bundle.putString("use_ping", commandOptions.getPingUse());
			bundle.putString("use_folder_ops", commandOptions.getFolderOpsUse());
		} catch (Exception e) {
			// On failure the Bundle may still hold the keys that were put before the exception.
			exitReason = EasCommonException.handleException(context, "JobOption", e);
			exception = e;
		}
		bundle.putInt("status_code", exitReason);
		return bundle;
	}

	/**
	 * Returns null until a run fails. A later successful run does not clear it.
	 */
	public Exception getException() {
		return exception;
	}
}
