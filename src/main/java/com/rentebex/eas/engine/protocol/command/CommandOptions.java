/*
 * Wraps an EASClient built from the context and properties, optionally with a notifier, and
 * exposes values the client holds about the server. These are the protocol version, a server
 * version string and four strings about provisioning, settings, ping and folder operations. The
 * class sends nothing itself. Each getter only reads a field of the client, so it returns whatever
 * the EASClient constructor left there.
 */
package com.rentebex.eas.engine.protocol.command;

import android.content.Context;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.client.EASClient;
import com.rentebex.eas.engine.protocol.client.EASClientException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.net.ssl.SSLException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public final class CommandOptions {

	/**
	 * This is the only state. One of the two constructors sets it once per instance, and it is
	 * never replaced.
	 */
	private final EASClient mClient;

	public CommandOptions(Context context, Properties props)
			throws EASClientException, MalformedURLException,
			ProtocolException, ClientProtocolException,
			HttpResponseException, SSLException, UnknownHostException,
			SocketException, SocketTimeoutException, InterruptedIOException,
			IOException, EASVersionException {
		// Failures from the client constructor, network or version, propagate straight out;
		// nothing is wrapped here.
		mClient = new EASClient(context, props);
	}

	/** Same, with the notifier told of the OPTIONS request. */
	public CommandOptions(Context context, Properties props, EASCommandBase.CommandNotifier notifier)
			throws EASClientException, MalformedURLException,
			ProtocolException, ClientProtocolException,
			HttpResponseException, SSLException, UnknownHostException,
			SocketException, SocketTimeoutException, InterruptedIOException,
			IOException, EASVersionException {
		mClient = new EASClient(context, props, notifier);
	}

	public EASVersion getProtocolVersion() {
		return mClient.mProtocolVersion;
	}

	public String getServerASVerion() {
		return mClient.mSASVersion;
	}

	public String getProvisionUse() {
		return mClient.mProvisionUse;
	}

	public String getSettingsUse() {
		return mClient.mSettingsUse;
	}

	public String getPingUse() {
		return mClient.mPingUse;
	}

	public String getFolderOpsUse() {
		return mClient.mFolderOpsUse;
	}

}
