/*
 * Runs an EAS Search against the Global Address List for a query and result range, and adds photo
 * options only when the version check passes and photos are requested. handleResponse checks the
 * top-level status and the Store status. Only when the Store status is SUCCESS does parseElement
 * copy each result into the caller's GalResult and set its total. run wraps the base run: it logs
 * failures by status, retries once on server errors and timeouts, and reloads the folder list on a
 * bad collection id.
 */
package com.rentebex.eas.engine.job;

import android.content.Context;

import com.android.emailcommon.provider.Account;
import com.rentebex.eas.Exceptions;
import com.rentebex.eas.LogWriter;
import com.rentebex.eas.engine.ExchangeService;
import com.rentebex.eas.engine.job.adapter.EasCommonException;
import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.EASRequest;
import com.rentebex.eas.engine.protocol.client.request.RequestSearch;
import com.rentebex.eas.engine.protocol.client.response.EASResponse;
import com.rentebex.eas.engine.protocol.client.response.ResponseSearch;
import com.rentebex.eas.engine.protocol.command.CommandSearch;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.Search.NameElement;
import com.rentebex.eas.engine.protocol.namespace.Search.OptionsElement;
import com.rentebex.eas.engine.protocol.namespace.Search.PictureElement;
import com.rentebex.eas.engine.protocol.namespace.Search.QueryElement;
import com.rentebex.eas.engine.protocol.namespace.Search.RangeElement;
import com.rentebex.eas.engine.protocol.namespace.Search.ResultElement;
import com.rentebex.eas.engine.protocol.namespace.Search.SearchElement;
import com.rentebex.eas.engine.protocol.namespace.Search.StatusElement;
import com.rentebex.eas.engine.protocol.namespace.Search.StoreElement;
import com.rentebex.eas.engine.protocol.namespace.Search.TotalElement;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;
import com.rentebex.eas.engine.provider.GalResult;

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

public class JobGalSearch extends Job {
    private static final String TAG = JobGalSearch.class.getSimpleName();
    private final String mQuery;
    /**
     * Owned by the caller and filled in place; never replaced.
     */
    private GalResult mResult;
    /**
     * Holds the same context that is passed to super.
     */
    private final Context mContext;
    /**
     * Start and end are passed unchanged to RangeElement.
     */
    private int mRangeStart;
    private int mRangeEnd;
    /**
     * Null unless the version-aware constructor builds it.
     */
    private PictureElement mPicture;
    
    public JobGalSearch(Context context,
            EASCommandBase.CommandNotifier notifier,
            String query,
            GalResult result,
            int rangeStart,
            int rangeEnd) {
        super(context, notifier);
        mQuery = query;
        mPicture = null;
        mContext = context;
        mResult = result;
        mRangeStart = rangeStart;
        mRangeEnd = rangeEnd;
    }

    public JobGalSearch(Context context,
            EASCommandBase.CommandNotifier notifier,
            String query,
            GalResult result,
            int rangeStart,
            int rangeEnd,
            double version,
            boolean isPhotoRequired,
            int maxGalSize,
            int maxGalPictures) {
        this(context, notifier, query, result, rangeStart, rangeEnd);
        // Versions that fail isAboveVer14 never request pictures, whatever isPhotoRequired says.
        mPicture =  isAboveVer14(version) 
                ? makePicture(isPhotoRequired, maxGalSize, maxGalPictures)
                   :  null;
    }
    
    private PictureElement makePicture(boolean isPhotoRequired,
            int maxGalSize,
            int maxGalPictures) {
        // Null when photos are not requested, which makes makeupEASCommand use the range-only
        // options.
        PictureElement ret = null;
        if (isPhotoRequired) {
            ret = PictureElement.createInstance(maxGalSize, maxGalPictures);
        }
        return ret;
    }

    @Override
    public EASCommandBase makeupEASCommand(Properties props)
            throws IllegalArgumentException, EASClientException, EASVersionException,
            PolicyException, MalformedURLException, ProtocolException, ClientProtocolException,
            HttpResponseException, SSLException, UnknownHostException, SocketException,
            SocketTimeoutException, InterruptedIOException, IOException, Exceptions.UnSupportedJobException {

        if (mQuery == null) {
            throw new IllegalArgumentException("Query should not be NULL.");
        }

        // The range is sent with every search, with or without a picture request.
        RangeElement rangeElement = RangeElement.createInstance(mRangeStart, mRangeEnd);
        OptionsElement optionsElement = null;
        
        // Only the four-argument options form carries the picture request.
        if (null != mPicture) {
            optionsElement = new OptionsElement(rangeElement,
                    null,
                    null,
                    mPicture);   
        } else {
            optionsElement = new OptionsElement(rangeElement);            
        }
        
        SearchElement searchElement =
                new SearchElement(StoreElement.createInstance(NameElement.GAL,
                        new QueryElement(mQuery),
                        optionsElement
                        ));

        // The store name GAL is passed both inside the request and to the command.
        CommandSearch command = new CommandSearch(mContext,
                props,
                searchElement,
                NameElement.GAL);
        return command;
    }

    @Override
    int parseElement(TopLevelElement topLevelElement) throws EASResponseException {
        // Returns 1 on every path; an incomplete response leaves mResult untouched.
        SearchElement searchElement = (SearchElement) topLevelElement;
        if (searchElement == null || searchElement.mResponse == null
                || searchElement.mResponse.mStore == null
                || searchElement.mResponse.mStore.mResult == null) {
            return 1;
        }
        ResultElement[] resultElement = searchElement.mResponse.mStore.mResult;
        if (resultElement == null) {
            return 1;
        }

        // The server's Total, when present, is stored before results are added.
        TotalElement totalElement = ResponseSearch.getTotal(searchElement);
        if (totalElement != null) {
            mResult.total = Integer.valueOf(totalElement.value());
        }

        // index becomes each entry's "_id" and counts added entries; skipped results do not
        // advance it, so ids run from "0" without gaps.
        int index = 0;
        for (ResultElement reElement : resultElement) {
            if (reElement == null || reElement.mProperties == null) {
                continue;
            }
            // Each present property is copied under a fixed key; displayName and emailAddress are
            // also set as fields on the entry.
            GalResult.GalData data = new GalResult.GalData();
            data.put("_id", String.valueOf(index));
            if (reElement.mProperties.mGALProperties.mAlias != null) {
                data.put("alias", reElement.mProperties.mGALProperties.mAlias.value());
            }
            if (reElement.mProperties.mGALProperties.mCompany != null) {
                data.put("company", reElement.mProperties.mGALProperties.mCompany.value());
            }
            if (reElement.mProperties.mGALProperties.mDisplayName != null) {
                data.put("displayName", reElement.mProperties.mGALProperties.mDisplayName.value());
                data.displayName = reElement.mProperties.mGALProperties.mDisplayName.value();
            }
            if (reElement.mProperties.mGALProperties.mEmailAddress != null) {
                data.put("emailAddress", reElement.mProperties.mGALProperties.mEmailAddress.value());
                data.emailAddress = reElement.mProperties.mGALProperties.mEmailAddress.value();
            }
            if (reElement.mProperties.mGALProperties.mFirstName != null) {
                data.put("firstName", reElement.mProperties.mGALProperties.mFirstName.value());
            }
            if (reElement.mProperties.mGALProperties.mHomePhone != null) {
                data.put("homePhone", reElement.mProperties.mGALProperties.mHomePhone.value());
            }
            if (reElement.mProperties.mGALProperties.mMobilePhone != null) {
                data.put("mobilePhone", reElement.mProperties.mGALProperties.mMobilePhone.value());
            }
            if (reElement.mProperties.mGALProperties.mLastName != null) {
                data.put("lastName", reElement.mProperties.mGALProperties.mLastName.value());
            }
            if (reElement.mProperties.mGALProperties.mOffice != null) {
                data.put("office", reElement.mProperties.mGALProperties.mOffice.value());
            }
            if (reElement.mProperties.mGALProperties.mPhone != null) {
                // The GAL Phone property is stored under "workPhone".
                data.put("workPhone", reElement.mProperties.mGALProperties.mPhone.value());
            }
            if (reElement.mProperties.mGALProperties.mTitle != null) {
                data.put("title", reElement.mProperties.mGALProperties.mTitle.value());
            }
            // A photo is added only when both the picture and its data are present.
            if (reElement.mProperties.mGALProperties.mPicture != null
                    && reElement.mProperties.mGALProperties.mPicture.mData != null) {
                data.put("photo", reElement.mProperties.mGALProperties.mPicture.mData.value());
            }
            mResult.addGalData(data);
            index++;
        }
        
        // Unknown total: -1 if results were returned, otherwise 0
        if (mResult.total <= 0) {
            mResult.total = 0;
            if (index != 0) {                
                mResult.total = -1;
            }
        }
        return 1;
    }

    @Override
    protected int handleResponse(EASRequest request, EASResponse response)
            throws EASResponseException {
        RequestSearch req = (RequestSearch) request;
        ResponseSearch rsp = (ResponseSearch) response;

        Assert.assertNotNull(req);
        Assert.assertNotNull(rsp);
        int status;
        // Both the Search element and its top-level status must exist, or the response is an
        // error.
        SearchElement searchElement = rsp.getTopElement();
        if (searchElement == null) {
            throw new EASResponseException("Empty Search response.");
        }

        StatusElement statusElement = ResponseSearch.getStatus(searchElement);
        if (statusElement == null) {
            throw new EASResponseException("Null Search status.");
        }
        
        // The status that is used and returned is the Store's, or the top-level one when the
        // response has no Store.
        StoreElement store = ResponseSearch.getStore(searchElement);
        if (store == null) {
            return statusElement.enumValue();
        }
        statusElement = store.mStatus;
        if (statusElement == null) {
            throw new EASResponseException("Null Search status.");
        }
        status = statusElement.enumValue();
        // Results are parsed only when the Store status is SUCCESS; any Store status is returned.
        if (statusElement == StatusElement.SUCCESS) {
            parseElement((TopLevelElement) rsp.getTopElement());
        }

        return status;
    }

    @Override
    public int run(Account account, Properties prop) throws EasCommonException {
        // The status checked here is the one handleResponse returned.
        int status = super.run(account, prop);
        switch (status) {
            case 2:
                LogWriter.e(TAG, "Protocol violation/XML validation error.");
                break;
            // Server error (3) and timeout (10) are retried once, and the retry's status is
            // returned without being checked again.
            case 3:
                LogWriter.e(TAG, "Server error.");
                status = super.run(account, prop);
                break;
            case 8:
                LogWriter.e(TAG, "The search query is too complex.");
                break;
            case 9:
                LogWriter.e(TAG, "Unable to execute mContext query because Content Indexing is not loaded.");
                break;
            case 10:
                LogWriter.e(TAG, "Search timed out.");
                status = super.run(account, prop);
                break;
            case 11:
                // A bad collection id triggers a folder list reload for this account, and the job
                // then reports 1.
                LogWriter.e(TAG, "Bad CollectionId (must do a FolderSync Command).");
                ExchangeService.reloadFolderList(mContext, account.mId, true, false);
                status = 1;
                break;
            case 12:
                LogWriter.e(TAG, "Server reached the end of the range that is retrievable by synchronization.");
                break;
            default:
                break;
        }

        return status;
    }
}
