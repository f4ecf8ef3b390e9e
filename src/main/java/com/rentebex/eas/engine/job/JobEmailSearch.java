/*
 * Runs a server-side mailbox search over Exchange ActiveSync and stores the hits as local messages
 * in a hidden per-account search mailbox. The constructor resolves or creates that mailbox row and
 * the account's HTML policy, then makeupEASCommand builds the Search request from the query, date
 * bounds, folder ids and result range. It can first wipe earlier results. handleResponse checks
 * the top-level and store statuses and turns each result into a message with attachments, flags
 * and highlighted HTML. It writes them in batches through commit and records the server's returned
 * range and total for the getters.
 */
package com.rentebex.eas.engine.job;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.Policy;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.android.emailcommon.utility.TextUtilities;
import com.rentebex.eas.Exceptions;
import com.rentebex.eas.LogWriter;
import com.rentebex.eas.engine.EasSyncService;
import com.rentebex.eas.engine.job.adapter.EmailJobSyncAdapter;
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
import com.rentebex.eas.engine.protocol.namespace.AirSync.ApplicationDataElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.ClassElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.AttachmentElement;
import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.BodyElement;
import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.rentebex.eas.engine.protocol.namespace.Search.AndElement;
import com.rentebex.eas.engine.protocol.namespace.Search.DeepTraversalElement;
import com.rentebex.eas.engine.protocol.namespace.Search.FreeTextElement;
import com.rentebex.eas.engine.protocol.namespace.Search.GreaterThanElement;
import com.rentebex.eas.engine.protocol.namespace.Search.LessThanElement;
import com.rentebex.eas.engine.protocol.namespace.Search.NameElement;
import com.rentebex.eas.engine.protocol.namespace.Search.OptionsElement;
import com.rentebex.eas.engine.protocol.namespace.Search.QueryElement;
import com.rentebex.eas.engine.protocol.namespace.Search.RangeElement;
import com.rentebex.eas.engine.protocol.namespace.Search.RebuildResultsElement;
import com.rentebex.eas.engine.protocol.namespace.Search.ResultElement;
import com.rentebex.eas.engine.protocol.namespace.Search.SearchElement;
import com.rentebex.eas.engine.protocol.namespace.Search.StatusElement;
import com.rentebex.eas.engine.protocol.namespace.Search.StoreElement;
import com.rentebex.eas.engine.protocol.namespace.Search.TotalElement;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.net.ssl.SSLException;

import junit.framework.Assert;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public class JobEmailSearch extends Job {
	private static final String TAG = JobEmailSearch.class.getSimpleName();
	/**
	 * Kept separately from the base class so its account, stop state and synchronizer can be
	 * reached directly.
	 */
	private final EasSyncService mService;
	
	/**
	 * Server collection ids to search; null or empty leaves the collection filter out of the
	 * query.
	 */
	private final String[] mFolderIds;
	private final String mQuery;
	private final Date mStartDate;
	private final Date mEndDate;
	private final boolean mDeepTraversal;
	private final boolean mRebuildResults;
	/**
	 * Row id of the local search mailbox that receives every result; -1 only until the constructor
	 * resolves it.
	 */
	private long mSearchFolderRowId = -1;
	private final long mAccountId;
	private final Policy mPolicy;
	/**
	 * Whether HTML bodies may be requested, taken from the account policy when one exists.
	 */
	private final boolean mAllowHtml;
	private final String mRequriedAccountName;
	
	/**
	 * Formats instants as UTC timestamps with milliseconds and a literal trailing Z, using US
	 * digits whatever the device locale.
	 */
	private static final SimpleDateFormat sServerDateFormat;
	static {
		sServerDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		sServerDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	
	/**
	 * Requested result range; handleResponse overwrites both ends with the range the server
	 * actually returned.
	 */
	int mStartIndex;
	int mEndIndex;
	/**
	 * Total match count reported by the server, 0 until a response carrying a total is handled.
	 */
	int mTotalCount;
	
	/**
	 * Times of 0 or less mean no bound, so the matching date element is built from null.
	 */
	public JobEmailSearch(Context context, EasSyncService service, long syncAccountId, String[] folderIds,
			String query, long startTime, long endTime, boolean deepTraversal,
			int startIndex, int endIndex, boolean rebuildResults) {
		super(context, service);
		mService = service;
		mFolderIds = folderIds;
		mQuery = query;
		mStartDate = (startTime > 0) ? new Date(startTime) : null;
		mEndDate = (endTime > 0) ? new Date(endTime) : null;
		mStartIndex = startIndex;
		mEndIndex = endIndex;
		mTotalCount = 0;
		// A search with no folder list always asks for deep traversal, whatever the caller passed.
		mDeepTraversal = (mFolderIds == null) ? true : deepTraversal;
		mRebuildResults = rebuildResults;
		mAccountId = syncAccountId;
		// Must run after mAccountId is set, because the mailbox lookup and any new mailbox row are
		// keyed by it; this can insert a row during construction.
		mSearchFolderRowId = getSearchFolderRowId();
		// A nonzero policy key loads the stored policy so its no-HTML setting decides mAllowHtml;
		// with no policy, false is passed in its place.
		if (mService.mAccount.mPolicyKey  != 0) {
            mPolicy = Policy.restorePolicyWithIdProxy(mContext, mService.mAccount.mPolicyKey);
		    mAllowHtml = mService.getAllowHtmlEmail(mPolicy.mDontAllowHtml, false);
		} else {
		    mPolicy = null;
		    mAllowHtml = mService.getAllowHtmlEmail(false, false);
		}
		// Falls back to the literal "unknown" so the response log always has an account label.
		if (mService.mAccount != null) {
            mRequriedAccountName = mService.mAccount.mEmailAddress;
        } else {
            mRequriedAccountName = "unknown";
        }
	}
	
	/**
	 * Search responses are handled entirely in handleResponse, so this hook only returns 0.
	 */
	@Override
    int parseElement(TopLevelElement ele) throws EASResponseException {
        return 0;
    }
	
	/**
	 * Builds the Search command; a null query is rejected with IllegalArgumentException before
	 * anything is deleted.
	 */
	@Override
    protected EASCommandBase makeupEASCommand(Properties force)
            throws IllegalArgumentException, EASClientException,
            EASVersionException, PolicyException, MalformedURLException,
            ProtocolException, ClientProtocolException, HttpResponseException,
            SSLException, UnknownHostException, SocketException,
            SocketTimeoutException, InterruptedIOException, IOException,
            Exceptions.StorageNotReadyException,
            Exceptions.UnSupportedJobException {
	    if (mQuery == null) {
	        throw new IllegalArgumentException("Query should not be NULL.");
	    }
	    Assert.assertTrue(mSearchFolderRowId != -1);
		// On a rebuild, earlier results are removed from the message, deleted and updated tables
		// and from attachment storage, so old hits do not mix with the new page.
		if (mRebuildResults) {
		    ContentResolver cr = mContext.getContentResolver();
		    cr.delete(EmailContent.Message.CONTENT_URI, EmailContent.Message.MAILBOX_KEY + "=" + mSearchFolderRowId, null);
		    cr.delete(EmailContent.Message.DELETED_CONTENT_URI, EmailContent.Message.MAILBOX_KEY + "=" + mSearchFolderRowId, null);
		    cr.delete(EmailContent.Message.UPDATED_CONTENT_URI, EmailContent.Message.MAILBOX_KEY + "=" + mSearchFolderRowId, null);
		    AttachmentUtilities.deleteAllMailboxAttachmentFiles(mContext, mAccountId, mSearchFolderRowId);
		}
		
		CollectionIdElement[] collectionIds = null;
		// One collection id element per folder id, in the same order as mFolderIds.
		if (mFolderIds != null && mFolderIds.length > 0) {
			collectionIds = new CollectionIdElement[mFolderIds.length];
			int i = 0;
			for (String folderId : mFolderIds) {
				collectionIds[i++] = CollectionIdElement.createInstance(folderId);
			}
		}

		BodyPreferenceElement[] bodys = JobSyncProxy.createBodyPreferenceElement(mAllowHtml,
	            9,
	            5120,
	            5120,
	            0);
		
		// The query ANDs the email class, optional collection ids, the free text and the optional
		// start and end dates.
		final AndElement and = new AndElement(
		        null,
		        null,
		        new ClassElement[] {ClassElement.EMAIL},
		        collectionIds,
		        new FreeTextElement(mQuery),
		        null,
		        GreaterThanElement.createInstance(mStartDate),
		        LessThanElement.createInstance(mEndDate));
		final QueryElement query = new QueryElement(and, null, null, null, null, 
		        null, null, null);
		// The range comes from the current start and end indexes; deep traversal and rebuild
		// elements are added only when their flags are set.
		final OptionsElement options = new OptionsElement(bodys, 
		        RangeElement.createInstance(mStartIndex, mEndIndex),
		        mDeepTraversal ? new DeepTraversalElement() : null,
		        mRebuildResults ? new RebuildResultsElement() : null);
		
		SearchElement searchElement = new SearchElement(StoreElement.createInstance(
                NameElement.MAILBOX,
                query,
                options));
		return new CommandSearch(mContext, force, searchElement, NameElement.MAILBOX);
	}
	
    /**
     * Returns the search status as an int, or -99 when the job is cancelled mid-parse or a batch
     * commit is refused because the service stopped.
     */
    @Override
    protected int handleResponse(EASRequest r, EASResponse s)
            throws EASResponseException, Exceptions.StorageNotReadyException,
            Exceptions.StorageLowException, EASClientException {
        RequestSearch reqSearch = (RequestSearch) r;
        ResponseSearch respSearch = (ResponseSearch) s;
        Assert.assertNotNull(reqSearch);
        Assert.assertNotNull(respSearch);

        // Dumping a large response can exhaust memory; the OutOfMemoryError is caught so the
        // results are still processed.
        try {
            LogWriter.p(TAG, " === Search response body === \nAccount:" + mRequriedAccountName
                    +"\nVersion:0.4.16\n", respSearch.getTopElement());
        } catch (OutOfMemoryError e) {
            
        }

        StatusElement status = null;
        SearchElement topElement = respSearch.getTopElement();
        if (topElement == null) {
            throw new EASResponseException("Empty Search response.");
        }
        
        status = ResponseSearch.getStatus(topElement);
        if (status == null) {
            throw new EASResponseException("Null Search status.");
        }
        
        // Only a successful top-level status leads to the store status; otherwise the top-level
        // status is what gets returned.
        if (status == StatusElement.SUCCESS) {
            StoreElement store = ResponseSearch.getStore(topElement);
            status = store.mStatus;
            
            if (status == null) {
                throw new EASResponseException("Null Search store status.");
            }
            
            if (status == StatusElement.SUCCESS) {
                ResultElement[] resultArray = ResponseSearch.getResult(topElement);
                if (resultArray != null) {
                    final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                    final ArrayList<EmailContent.Message> newEmails = new ArrayList<EmailContent.Message>();

                    // Cancellation is checked before each result, so a cancel leaves nothing
                    // written from this response.
                    for (final ResultElement result : resultArray) {
                        if (mCanceled) {
                            return -99;
                        }
                        // Results without properties or a long id cannot be stored and are skipped
                        // without affecting the status.
                        if (result == null || result.mProperties == null || result.mLongId == null) {
                            continue;
                        }
                        
                        EmailContent.Message msg = new EmailContent.Message();
                        msg.mAccountKey = mAccountId;
                        msg.mMailboxKey = mSearchFolderRowId;
                        // The long id becomes the message's server id, which is how later fetches
                        // refer to the hit.
                        msg.mServerId = result.mLongId.value();
                        final ApplicationDataElement.EmailProperties emailProperties = result.mProperties.mEmailProperties;
                        final BodyElement body = result.mProperties.mBody;
                        final boolean bSMS;
                        // A result of class "SMS" is parsed as a text message; a missing class
                        // means email.
                        if (result.mClass == null) {
                            bSMS = false;
                        } else {
                            if ("SMS".equals(result.mClass.value())) {
                                bSMS = true;
                            } else {
                                bSMS = false;
                            }
                        }
                        // The adapter may return a different message object, so msg is reassigned
                        // before attachments and flags are set on it.
                        msg = EmailJobSyncAdapter.parseEmailProperties(mContext, mAccountId, msg, emailProperties, body, bSMS);
                        ArrayList<EmailContent.Attachment> InAccount = null;
                        // An absent or empty attachment list leaves the attachment flag and list
                        // as the parser set them.
                        if (((InAccount = parseAttachments(result.mProperties.mAttachments )) != null) && (InAccount.size() > 0)) {
                              msg.mFlagAttachment = true;
                              msg.mAttachments = InAccount;
                        }
                        msg.mMeetingInfo = EmailJobSyncAdapter.parseMeetingRequest(msg, emailProperties.mMeetingRequest);
                        EmailContent.Flags flags = EmailJobSyncAdapter.parseFlag(emailProperties.mFlag);
                        // status 2: the message is flagged
                        if (flags != null && flags.mStatus == 2) {
                            msg.mFlagFavorite = true;
                        } else {
                            msg.mFlagFavorite = false;
                        }
                        msg.mMessageFlags = flags;
                        // Any attachment with a content id counts as inline; a loaded HTML body
                        // (state 1) is moved to state 4 so those parts still get fetched.
                        if (isInlineAttachment(msg.mAttachments)) {
                            // inline images still have to be loaded
                            if (!TextUtils.isEmpty(msg.mHtml) && msg.mFlagLoaded == 1) {
                            	msg.mFlagLoaded = 4;
                            }
                        }
                        // Query terms are highlighted in the stored HTML copy only, not in plain
                        // text.
                        if (msg.mHtml != null) {
                            msg.mHtml = TextUtilities.highlightTermsInHtml(msg.mHtml, mQuery);
                        }
                        msg.mBodyType = 2;
                        newEmails.add(msg);
                    }

                    // committed stays false if an exception escapes the batch loop, and then the
                    // finally block still records range and total.
                    boolean committed = false;
                    try {
                        int count = 0;
                        for (final EmailContent.Message msg : newEmails) {
                            // count reaches 31 after the first 31 messages, so the 32nd triggers a
                            // commit holding 32 messages' operations; later batches are also 32,
                            // and the rest go in the final commit.
                            msg.addSaveOps(ops);
                            // Commit in batches of a little more than 30 messages
                            if (count <= 30) {
                                count++;
                                continue;
                            }
                            if (!commit(ops)) {
                                break;
                            }
                            ops.clear();
                            count = 0;
                        }
                        committed = commit(ops);
                    } finally {
                        // The server's range and total are recorded even when storing failed, so
                        // getStartIndex, getEndIndex and getTotalCount reflect the response.
                        RangeElement e = ResponseSearch.getRange(topElement);
                        if (e != null) {
                            mStartIndex = e.getStart();
                            mEndIndex = e.getEnd();
                        }
                        TotalElement t = ResponseSearch.getTotal(topElement);
                        if (t != null) {
                            mTotalCount = Integer.parseInt(t.value());
                        }
                        Log.i(TAG, "Start Index=" + mStartIndex +",End Index=" + mEndIndex);
                        Log.i(TAG, "Total Count=" + mTotalCount);
                    }
                    if (!committed) {
                        return -99;
                    }
                }
            }
        }
        // For a successful top-level status this is the store status, which is the value isSuccess
        // tests.
        return status.enumValue();
    }
    
    /**
     * Applies ops in one batch and clears the list; it returns false only when ops are pending and
     * the service has stopped, and returns true for an empty list.
     */
    public boolean commit(ArrayList<ContentProviderOperation> ops) {
        if (ops.size() > 0) {
            // Holding the service synchronizer keeps the stop check and the batch apply together
            // relative to other holders of that lock.
            synchronized (mService.getSynchronizer()) {
                if (mService.isStopped()) return false;
                try {
                    mContext.getContentResolver().applyBatch("com.android.email.provider", ops);
                } catch (RemoteException e) {
                } catch (OperationApplicationException e) {
                }
            }
            ops.clear();
        }
        return true;
    }
	
	/**
	 * Returns the account's search mailbox id, creating it on first use so later searches reuse
	 * the same row.
	 */
	public long getSearchFolderRowId() {
		// type 8: search mailbox
		Mailbox mailbox = Mailbox.restoreMailboxOfType(mContext, mAccountId, 8);
		// The new mailbox is hidden, uses "__search_mailbox__" as server id and name, has no
		// parent and a -1 sync interval; its id is parsed from the inserted row's URI.
		if (mailbox == null) {
		    new Mailbox();
            mailbox = new Mailbox();
            mailbox.mAccountKey = mAccountId;
            mailbox.mServerId = "__search_mailbox__";
            mailbox.mFlagVisible = false;
            mailbox.mDisplayName = "__search_mailbox__";
            mailbox.mSyncInterval = -1;
            mailbox.mType = 8;
            mailbox.mFlags = 8;
            mailbox.mParentKey = -1L;
			Uri uri = mailbox.save(mContext);
            return ContentUris.parseId(uri);
		} else {
		    return mailbox.mId;
		}
	}
	
	public int getTotalCount() {
		return mTotalCount;
	}
	
	public int getStartIndex() {
		return mStartIndex;
	}

	public int getEndIndex() {
		return mEndIndex;
	}
	
	/**
	 * Intended for handleResponse's result, where -99 and any non-success store or top-level
	 * status give false.
	 */
	public static boolean isSuccess(int status) {
		return (status == StatusElement.SUCCESS.enumValue());
	}
	
	/**
	 * Returns true as soon as one attachment has a non-empty content id; a null or empty list
	 * gives false.
	 */
	private boolean isInlineAttachment(ArrayList<EmailContent.Attachment> atts) {
        boolean bIA = false;
        if (atts != null) {
            Iterator<EmailContent.Attachment> it = atts.iterator();
            while (it.hasNext()) {
                EmailContent.Attachment att = it.next();
                if (!TextUtils.isEmpty(att.mContentId)) {
                    bIA = true;
                    break;
                }
            }
        }

        return bIA;
    }
	
	/**
	 * Returns null when the element or its attachment list is absent, otherwise a list that may be
	 * empty because entries the adapter returns as null are dropped; mPolicy may be null here.
	 */
	private ArrayList<EmailContent.Attachment> parseAttachments(AttachmentsElement ele) {
        ArrayList<EmailContent.Attachment> res = null;
        if (ele != null && ele.mAttachment != null) {
            res = new ArrayList<EmailContent.Attachment>();
            for (AttachmentElement a : ele.mAttachment) {
                EmailContent.Attachment b = EmailJobSyncAdapter.createAttachmentContentValues(mAccountId, mPolicy, a);
                if (b != null) {
                    res.add(b);
                }
            }
        }
        return res;
    }
}
