/*
 * Requests the full MIME of one message through a single ItemOperations Fetch and hands the
 * caller's file name to CommandItemOperationsSignMime. makeupEASCommand asks for MIME data for
 * every message with a MIME-only body preference. handleResponse accepts the result only when the
 * top-level and Fetch statuses are both 1 and the response reports a stored file path. Only the
 * server id and collection id are kept from the message and configuration.
 */
package com.rentebex.eas.engine.job;

import android.content.Context;

import com.android.emailcommon.provider.EmailContent;
import com.rentebex.eas.Exceptions;
import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.EASRequest;
import com.rentebex.eas.engine.protocol.client.response.EASResponse;
import com.rentebex.eas.engine.protocol.client.response.ResponseSignedMimeItemOperations;
import com.rentebex.eas.engine.protocol.command.CommandItemOperationsSignMime;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.MIMESupportElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.ServerIdElement;
import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.TypeElement;
import com.rentebex.eas.engine.protocol.namespace.ItemOperations.FetchElement;
import com.rentebex.eas.engine.protocol.namespace.ItemOperations.ItemOperationsElement;
import com.rentebex.eas.engine.protocol.namespace.ItemOperations.OptionsElement;

import java.io.IOException;
import java.util.Properties;

/**
 * Fetches the MIME of one S/MIME message through ItemOperations (protocol 12.0 and later) into
 * the S/MIME file named by the caller.
 */
public class JobFetchSMIMEItemOperation extends Job {
    private final String mCollectionId;
    private final String mServerId;
    /**
     * Passed unchanged to the command; the response's file path is later checked only against
     * null, not compared with this name.
     */
    private final String mFileName;

    public JobFetchSMIMEItemOperation(Context context, EASCommandBase.CommandNotifier notifier,
            JobSyncProxy.Configure configure, String collectionId, EmailContent.Message msg,
            String fileName) {
        super(context, notifier);
        mCollectionId = collectionId;
        mServerId = msg.mServerId;
        mFileName = fileName;
    }

    @Override
    protected EASCommandBase makeupEASCommand(Properties prop) throws IllegalArgumentException,
            EASClientException, EASVersionException, PolicyException, IOException,
            Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {
        // MIME support is set to send MIME data for all messages, and the only body preference is
        // MIME, with no size or preview limits given.
        OptionsElement options = new OptionsElement(null, null,
                MIMESupportElement.SEND_MIME_DATA_FOR_ALL_MESSAGES,
                new BodyPreferenceElement[] {BodyPreferenceElement.createInstance(
                        TypeElement.MIME.enumValue(), null, null)});
        FetchElement fetch = new FetchElement(CollectionIdElement.createInstance(mCollectionId),
                ServerIdElement.createInstance(mServerId), options);
        return new CommandItemOperationsSignMime(mContext, prop,
                new ItemOperationsElement(new FetchElement[] {fetch}), null, mFileName);
    }

    /** The ItemOperations status, else the Fetch status; success needs the file written. */
    @Override
    protected int handleResponse(EASRequest request, EASResponse response)
            throws EASResponseException, EASClientException {
        ResponseSignedMimeItemOperations res = (ResponseSignedMimeItemOperations) response;
        int status = res.getSyncStatus();
        // The Fetch status is consulted only when the top-level status is 1; otherwise the
        // top-level status is returned as is.
        if (status == 1) {
            status = res.getFetchStatus();
            // A Fetch status of 1 without a stored file path is treated as a malformed response
            // and thrown rather than returned.
            if (status == 1 && res.getSignMimeDataPath() == null) {
                throw new EASResponseException("Failed to get sign mime file.");
            }
        }
        return status;
    }
}
