package com.rentebex.eas.engine.job;

import android.content.Context;

import com.rentebex.eas.Exceptions;
import com.rentebex.eas.engine.job.adapter.AbstractJobSyncAdapter;
import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.AirSync.ClassElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.SyncKeyElement;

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

/**
 * Initial sync of one collection, built on JobSyncProxy. It supplies no sync command of its own.
 */
public class JobInitialSync extends JobSyncProxy
{
	/**
	 * Initial sync job for a collection.
	 * 
	 * @param context
	 *            the <code>Context</code> of the calling application or
	 *            service. Should be the calling Activity or Service.
	 * @param commandNotifier
	 *            not <code>null</code> if you want notification on connection
	 *            status. <code>null</code> otherwise. Since many applications
	 *            don't care about these states, this is the default behavior.
	 * @param syncAdapter
	 *            the sync adapter of the collection.
	 * @param collectionId
	 *            the collection to sync.
	 * @throws IOException 
	 */
	public JobInitialSync(Context context, EASCommandBase.CommandNotifier commandNotifier, AbstractJobSyncAdapter syncAdapter, String collectionId) throws IOException
	{
		// All setup happens in JobSyncProxy, including whatever can throw IOException.
		super(context, commandNotifier, syncAdapter, collectionId);
	}

	/**
	 * Always throws UnSupportedJobException, so a caller that reaches this method gets no command
	 * and has to handle that exception.
	 */
	@Override
	protected EASCommandBase makeupSyncCommand(Properties proto, AbstractJobSyncAdapter target, SyncKeyElement asSyncKey, ClassElement asKlass, CollectionIdElement asCollectionId)
			throws IllegalArgumentException, EASClientException, EASVersionException, PolicyException, MalformedURLException, ProtocolException, ClientProtocolException, HttpResponseException, SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException,
			IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException
	{
		// This job never builds a sync command of its own.
		throw new Exceptions.UnSupportedJobException();
	}
}
