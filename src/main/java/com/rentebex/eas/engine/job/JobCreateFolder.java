/*
 * Creates a folder on the Exchange server with a FolderCreate command and mirrors it in the local
 * mailbox table. Job.run calls makeupEASCommand, which needs a real hierarchy sync key on the
 * account, then handleResponse, which checks the reply and passes it to parseElement. When the
 * reply has a sync key and a server id, parseElement saves a new Mailbox under the given parent,
 * repairs parent links and stores the new key on the account, all between startMailboxChanges and
 * endMailboxChanges. A generic failure is not answered by a second FolderCreate.
 */
package com.rentebex.eas.engine.job;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.rentebex.eas.EasConstants;
import com.rentebex.eas.Exceptions;
import com.rentebex.eas.LogWriter;
import com.rentebex.eas.engine.EasSyncService;
import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.EASRequest;
import com.rentebex.eas.engine.protocol.client.response.EASResponse;
import com.rentebex.eas.engine.protocol.client.response.ResponseFolderCreate;
import com.rentebex.eas.engine.protocol.command.CommandFolderCreate;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.DisplayNameElement;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.FolderCreateElement;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.ParentIdElement;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.StatusElement;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.SyncKeyElement;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.TypeElement;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;
import com.rentebex.eas.engine.provider.MailboxUtilities;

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

public class JobCreateFolder extends Job
{

    // parent server id of a folder at the top level
    private static final String NONE_PARENT_KEY = "0";
    private String mParentServerId;
    private String mDisplayName;
    private int mMailboxType;
    private Account mAccount;
    /**
     * Used only to label the request log; "unknown" when the notifier has no account.
     */
    private String mRequriedAccountName;
    
    public JobCreateFolder(Context ctx, EasSyncService notifier, Account account, String parentServerId, String displayName, int mailboxType)
    {
        super(ctx, notifier);
        mDisplayName = displayName;
        mMailboxType = mailboxType;
        mAccount = account;
        mParentServerId = parentServerId;
        // An empty or null parent becomes "0", so later code can call equals on it without a null
        // check.
        if(TextUtils.isEmpty(mParentServerId))
        {
            mParentServerId = NONE_PARENT_KEY;
        }
        
        if (notifier != null && notifier.mAccount != null)
        {
            mRequriedAccountName = notifier.mAccount.mEmailAddress;
        }
        else
        {
            mRequriedAccountName = "unknown";
        }
        
    }
    
    /**
     * Returning false keeps runInternal from resending a FolderCreate after a generic failure.
     */
    @Override
    public boolean isTrySyncAtException(Exception e)
    {
        return false;
    }
    
    protected int parseElement(TopLevelElement response) throws EASResponseException
    {
        FolderCreateElement folderCreateElement = (FolderCreateElement)response;
        StatusElement status = folderCreateElement.mStatus;
        if (status == null)
            throw new EASResponseException("Null Sync status.");
        // logging response data...
        try 
        {
            LogWriter.p("JobCreateFolder",
                    " === FolderCreate response body === \n",
                    response);
        }
        catch(OutOfMemoryError oome)
        {
            // logging is optional, go on without it
        }
        
        // Without both a sync key and a server id nothing is saved locally, but the status is
        // still returned.
        if (folderCreateElement.mSyncKey != null && folderCreateElement.mServerId != null)
        {
            String mAmailBoxSyncKey = folderCreateElement.mSyncKey.value();
            String serverId = folderCreateElement.mServerId.value();
            if(!TextUtils.isEmpty(mAmailBoxSyncKey) && !TextUtils.isEmpty(serverId))
            {
                // Always matched by endMailboxChanges in the finally below, even when saving
                // fails.
                MailboxUtilities.startMailboxChanges(mContext, mAccount.mId);
                try
                {
                    Mailbox mailbox = new Mailbox();
                    mailbox.mAccountKey = mAccount.mId;
                    mailbox.mServerId = serverId;
                    // Types below 64 are shown, 64 and above are hidden.
                    mailbox.mFlagVisible = mMailboxType < 64;
                    mailbox.mDisplayName = mDisplayName;
                    mailbox.mSyncInterval = -1;
                    mailbox.mType = mMailboxType;
                    // Top-level folders keep the Mailbox default parent server id.
                    if (!mParentServerId.equals(NONE_PARENT_KEY))
                    {
                        mailbox.mParentServerId = mParentServerId;
                    }
                    mailbox.save(mContext);

                    // Runs over all mailboxes of this account after the new row is saved.
                    MailboxUtilities.fixupUninitializedParentKeys(mContext, "accountKey=" + mAccount.mId);
                    // refresh the flags of the parent folder and the parent keys of its children
                    if (!mParentServerId.equals(NONE_PARENT_KEY))
                    {
                        String accountSelector = "accountKey=" + mAccount.mId;
                        ContentResolver cr = mContext.getContentResolver();
                        // Looks up the parent by server id within this account; if no row matches,
                        // nothing is refreshed.
                        Cursor c = cr.query(Mailbox.CONTENT_URI, Mailbox.CONTENT_PROJECTION,
                                "serverId=? and accountKey=?",
                                new String[] {mParentServerId, String.valueOf(mAccount.mId)}, null);
                        try
                        {
                            if (c.moveToFirst())
                            {
                                MailboxUtilities.setFlagsAndChildrensParentKey(mContext, c, accountSelector);
                            }
                        }
                        finally
                        {
                            c.close();
                        }
                    }
                }
                finally
                {
                	// The finally stores the new key on the account in memory and in the database
                	// even if the mailbox insert failed, so the next makeupEASCommand sends the
                	// key from this reply.
                	ContentValues cv = new ContentValues();
                	cv.put("syncKey", mAmailBoxSyncKey);
                	// update mAccount syncKey after create folder is OK
                	mAccount.mSyncKey = mAmailBoxSyncKey;
                	mAccount.update(mContext, cv);
                	
	                MailboxUtilities.endMailboxChanges(mContext, mAccount.mId);
                }
            }
        }
          
        // The status enum value becomes the result of Job.run.
        return status.enumValue();
    }

    @Override
    protected EASCommandBase makeupEASCommand(Properties prop) throws IllegalArgumentException,
            EASClientException, EASVersionException, PolicyException, MalformedURLException,
            ProtocolException, ClientProtocolException, HttpResponseException, SSLException,
            UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException,
            IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException
    {
         // An empty or "0" key throws UnSupportedJobException, which Job.run wraps in an
         // EasCommonException.
         if(TextUtils.isEmpty(mAccount.mSyncKey) || "0".equals(mAccount.mSyncKey))
         {
             throw new Exceptions.UnSupportedJobException();
         }
         
         // The mailbox type is converted before it goes into the request.
         int type = EasConstants.FolderTypes.getUserCreateFolderType(mMailboxType);
         
         FolderCreateElement element = new FolderCreateElement(
                 new SyncKeyElement(mAccount.mSyncKey), 
                 new ParentIdElement(mParentServerId),
                 new DisplayNameElement(mDisplayName),
                 TypeElement.getInstance(type));
        
        // prop is passed on, so a rebuild after provisioning gets the updated prop.
        CommandFolderCreate command = new CommandFolderCreate(mContext, prop, element);
        // logging request data...
        LogWriter.p("JobCreateFolder", " === FolderCreate request body === " + " \nAccount:"+mRequriedAccountName + "\nVersion:0.7.4\n", element);
        return command;
    }

    @Override
    protected int handleResponse(EASRequest request, EASResponse easResponse)
            throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException,
            EASClientException
    {
        // The cast assumes a FolderCreate reply; an empty top element fails here instead of
        // reaching parseElement.
        ResponseFolderCreate response = (ResponseFolderCreate)easResponse;
        TopLevelElement topElement = response.getTopElement();
        if (topElement == null)
            throw new EASResponseException("Empty response.");
        
        return parseElement(topElement);
    }

}
