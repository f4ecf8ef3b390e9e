/*
 * Asks the Exchange server how many items a mail folder's sync would bring, using a
 * GetItemEstimate request for that one collection. The constructor copies the mailbox's server id,
 * type and sync key. makeupEASCommand validates the folder type and sync key and picks the request
 * layout by protocol version. handleResponse unwraps the reply and hands it to parseElement, which
 * stores the count that getEstimate returns.
 */
package com.rentebex.eas.engine.job;

import android.content.Context;

import com.android.emailcommon.provider.Mailbox;
import com.rentebex.eas.Exceptions;
import com.rentebex.eas.LogWriter;
import com.rentebex.eas.engine.EasSyncService;
import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.EASRequest;
import com.rentebex.eas.engine.protocol.client.request.RequestGetItemEstimate;
import com.rentebex.eas.engine.protocol.client.response.EASResponse;
import com.rentebex.eas.engine.protocol.client.response.ResponseGetItemEstimate;
import com.rentebex.eas.engine.protocol.command.CommandGetItemEstimate;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.AirSync.FilterTypeElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.OptionsElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.SyncKeyElement;
import com.rentebex.eas.engine.protocol.namespace.ItemEstimate.ClassElement;
import com.rentebex.eas.engine.protocol.namespace.ItemEstimate.CollectionElement;
import com.rentebex.eas.engine.protocol.namespace.ItemEstimate.CollectionIdElement;
import com.rentebex.eas.engine.protocol.namespace.ItemEstimate.CollectionsElement;
import com.rentebex.eas.engine.protocol.namespace.ItemEstimate.EstimateElement;
import com.rentebex.eas.engine.protocol.namespace.ItemEstimate.GetItemEstimateElement;
import com.rentebex.eas.engine.protocol.namespace.ItemEstimate.StatusElement;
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

public class JobEstimate extends Job {
    private static final String TAG = "JobEstimate";
	/**
	 * Server id of the mailbox being estimated, also used to pick its estimate out of the
	 * response.
	 */
	private final String mCollection;
	private final int mFilter;
	/**
	 * Estimated item count; set only by a successful parse, otherwise it keeps its previous value,
	 * 0 at first.
	 */
	private int mEstimate;
	private String mSyncKey;
	private double mProtocolVersion;
	private int mFolderType;
	/**
	 * Account label for the response log, "unknown" when no service or account is available.
	 */
	private final String mRequriedAccountName;
	
	public JobEstimate(Context context, EasSyncService service, 
	        double protocolVersion, Mailbox mailbox, int filter) {
		super(context, service);
		mCollection = mailbox.mServerId;
		mFolderType = mailbox.mType;
		mFilter = filter;
		mSyncKey = mailbox.mSyncKey;
		mProtocolVersion = protocolVersion;
		if (service != null && service.mAccount != null) {
            mRequriedAccountName = service.mAccount.mEmailAddress;
        } else {
            mRequriedAccountName = "unknown";
        }
	}

    /**
     * Returns the response status as an int; a non-success status returns without touching
     * mEstimate.
     */
    @Override
    protected int parseElement(TopLevelElement ele) throws EASResponseException {
        GetItemEstimateElement topElement = (GetItemEstimateElement) ele;
		StatusElement status = ResponseGetItemEstimate.getStatus(topElement);
    	if (status == null) {
    		throw new EASResponseException("Null GetItemEstimate status.");
    	}

    	if (status == StatusElement.SUCCESS) {
			// The estimate is looked up by this job's collection id, so a reply about other
			// collections leaves it null and raises an exception.
			EstimateElement estimateElement = ResponseGetItemEstimate.getEstimate(topElement,
			        new CollectionIdElement(mCollection));

    		if (estimateElement == null) {
    	    	throw new EASResponseException("Null GetItemEstimate estimate.");
    		}
    		mEstimate = Integer.valueOf(estimateElement.value());
		}
		return status.enumValue();
    }
    
    @Override
    protected EASCommandBase makeupEASCommand(Properties force)
            throws IllegalArgumentException, EASClientException,
            EASVersionException, PolicyException, MalformedURLException,
            ProtocolException, ClientProtocolException, HttpResponseException,
            SSLException, UnknownHostException, SocketException,
            SocketTimeoutException, InterruptedIOException, IOException,
            Exceptions.StorageNotReadyException,
            Exceptions.UnSupportedJobException {
        // Single-slot array: exactly one collection is estimated per request.
        CollectionElement[] collections = new CollectionElement[] {null};
        FilterTypeElement filterType = FilterTypeElement.createInstance(String.valueOf(mFilter));
		// only mail folder types can be estimated
		switch (mFolderType) {
			case 0:
			case 1:
			case 2:
			case 5:
			case 6:
			case 7:
			    final ClassElement classElement = ClassElement.EMAIL;
                // A mailbox still at sync key "0" is rejected as an unsupported job before any
                // request is built.
                if ("0".equals(mSyncKey)) {
                    throw new Exceptions.UnSupportedJobException();
                }

                final CollectionIdElement collectionId = new CollectionIdElement(mCollection);
                SyncKeyElement syncKey = SyncKeyElement.createInstance(mSyncKey);
                // When isAboveVer14 is false, class and filter type sit directly in the
                // collection; otherwise they go into one options element and the collection's
                // class slot is null.
                if (!isAboveVer14(mProtocolVersion)) {
                    collections[0] = 
                            new CollectionElement(classElement, syncKey, collectionId, filterType);
                } else {
                    OptionsElement option = OptionsElement.createInstance(classElement.value(),
                            Integer.valueOf(mFilter));
                    collections[0] = 
                            new CollectionElement(syncKey, collectionId, null, new OptionsElement[] {option} );
                }
                final GetItemEstimateElement re = new GetItemEstimateElement(new CollectionsElement(collections));
                return (new CommandGetItemEstimate(mContext, force, re));
			// Any other folder type, such as a non-mail folder, is rejected with
			// UnSupportedJobException.
			default:
				throw new Exceptions.UnSupportedJobException();
		}
    }

    /**
     * Logs the reply, rejects an empty body, and returns parseElement's status for the top
     * element.
     */
    @Override
    protected int handleResponse(EASRequest r, EASResponse s)
            throws EASResponseException, Exceptions.StorageNotReadyException,
            Exceptions.StorageLowException, EASClientException {
        RequestGetItemEstimate reqGetItemEstimate = (RequestGetItemEstimate) r;
        ResponseGetItemEstimate respGetItemEstimate = (ResponseGetItemEstimate) s;
        Assert.assertNotNull(reqGetItemEstimate);
        Assert.assertNotNull(respGetItemEstimate);

        // An OutOfMemoryError while dumping the body is caught so the estimate is still parsed.
        try {
            LogWriter.p(TAG, " === GetItemEstimate response body === \nAccount:" + mRequriedAccountName
                    +"\nVersion:0.4.16\n", respGetItemEstimate.getTopElement());
        } catch (OutOfMemoryError e) {
            
        }

		GetItemEstimateElement reGetItemEstimate = respGetItemEstimate.getTopElement();
    	if (reGetItemEstimate == null) {
    		throw new EASResponseException("Empty GetItemEstimate response.");
    	}
        return parseElement(reGetItemEstimate);
    }

	/**
	 * Meaningful only after handleResponse returned the success status; otherwise it holds 0 or an
	 * earlier value.
	 */
	public int getEstimate() {
		return mEstimate;
	}
}
