/*
 * Sends an Exchange ActiveSync FolderUpdate request that renames a server folder or moves it under
 * a new parent, then applies the server's answer to the local mailbox table. makeupEASCommand
 * builds the request from the account's folder sync key, the mailbox's server id, the new parent's
 * server id and the new display name. handleResponse unwraps the reply and hands it to
 * parseElement, which acts on the status. On success it either re-parents the mailbox under Trash
 * or stores the new name, repairs the affected parents and saves the new sync key. When the server
 * reports the folder does not exist, it deletes the local mailbox and its attachment files.
 */
package com.rentebex.eas.engine.job;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.rentebex.eas.Exceptions;
import com.rentebex.eas.LogWriter;
import com.rentebex.eas.Utils;
import com.rentebex.eas.engine.EasSyncService;
import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.EASRequest;
import com.rentebex.eas.engine.protocol.client.response.EASResponse;
import com.rentebex.eas.engine.protocol.client.response.ResponseFolderUpdate;
import com.rentebex.eas.engine.protocol.command.CommandFolderUpdate;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.DisplayNameElement;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.FolderUpdateElement;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.ParentIdElement;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.ServerIdElement;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.StatusElement;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.SyncKeyElement;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;
import com.rentebex.eas.engine.provider.MailboxUtilities;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Properties;

import javax.net.ssl.SSLException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public class JobUpdateFolder extends Job {

  /**
   * New name sent to the server; stored locally only when the target parent is not Trash.
   */
  private String mDisplayName;
  private Account mAccount;
  /**
   * Mailbox being changed: its server id names the folder in the request, and its row id targets
   * the local update or delete.
   */
  private Mailbox mMailbox;
  /**
   * Email address of the service's account, used only in the request log; "unknown" when the
   * service or its account is null.
   */
  private String mRequriedAccountName;
  /**
   * May be null; a null parent, or one with an empty server id, sends ParentId "0".
   */
  private Mailbox mParentMailbox;

  public JobUpdateFolder(Context context, EasSyncService service,Account account, Mailbox oldMailbox, Mailbox newParentMailbox, String newDisplayName) {
    super(context, service);
    mDisplayName = newDisplayName;
    mAccount = account;
    mMailbox = oldMailbox;
    mParentMailbox = newParentMailbox;
    if (service != null && service.mAccount != null) {
        mRequriedAccountName = service.mAccount.mEmailAddress;
    } else {
        mRequriedAccountName = "unknown";
    }
  }

  /* (non-Javadoc)
   * @see com.rentebex.eas.engine.job.Job#makeupEASCommand(java.util.Properties)
   */
  @Override
  protected EASCommandBase makeupEASCommand(Properties prop)
      throws IllegalArgumentException, EASClientException, EASVersionException, PolicyException,
      MalformedURLException, ProtocolException, ClientProtocolException, HttpResponseException,
      SSLException, UnknownHostException, SocketException, SocketTimeoutException,
      InterruptedIOException, IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {
    FolderUpdateElement folderUpdate = null;
    // An empty sync key or the initial key "0" means the folder hierarchy has not been synced yet,
    // so the job is refused before any request is built.
    if (TextUtils.isEmpty (mAccount.mSyncKey) || "0".equals(mAccount.mSyncKey)) {
      throw new Exceptions.UnSupportedJobException();
    }
    // "0" is the ActiveSync ParentId for the root of the folder hierarchy.
    String parentServerId = "0";
    if (null != mParentMailbox) {
      parentServerId = mParentMailbox.mServerId;
      if (TextUtils.isEmpty(parentServerId)) {
          parentServerId = "0";
      }
    }

    folderUpdate = new FolderUpdateElement (
        new SyncKeyElement(mAccount.mSyncKey),
        new ServerIdElement(mMailbox.mServerId),
        new ParentIdElement(parentServerId),
        new DisplayNameElement(mDisplayName));

    CommandFolderUpdate commandFolderUpdate = new CommandFolderUpdate(mContext, prop, folderUpdate);
    LogWriter.p ("JobRenameFolder", " === FolderUpdate request body ===  \nAccount:" + mRequriedAccountName + "\nVersion:0.7.4\n", folderUpdate);
    return commandFolderUpdate;
  }

  /* (non-Javadoc)
   * @see com.rentebex.eas.engine.job.Job#handleResponse(com.rentebex.eas.engine.protocol.client.request.EASRequest, com.rentebex.eas.engine.protocol.client.response.EASResponse)
   */
  @Override
  protected int handleResponse(EASRequest request, EASResponse response)
      throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException,
      EASClientException {
    TopLevelElement top = null;
    // Assumes the response is a ResponseFolderUpdate; any other type throws ClassCastException.
    top = ((ResponseFolderUpdate)response).getTopElement();
    if (top == null) {
      throw new EASResponseException("Empty response.");
    }
    return parseElement (top);
  }

  @Override
  public boolean isTrySyncAtException(Exception e) {
    // Returns false for every exception type.
    return false;
  }

  protected int parseElement(TopLevelElement top) throws EASResponseException {
    FolderUpdateElement folder = (FolderUpdateElement)top;
    int retcode = 0;

    StatusElement status = folder.mStatus;
    if (status == null) {
      throw new EASResponseException("Null Sync status.");
    }
    try{
      // The log dump of the whole tree can be large, so an OutOfMemoryError while logging is
      // swallowed and parsing goes on.
      LogWriter.p ("JobRenameFolder", " === FolderUpdate response body === \n", top);
    } catch (OutOfMemoryError e) {}
    retcode = status.enumValue();
    // Server ids of parents whose flags and child links must be recomputed; the set keeps each
    // parent from being repaired twice.
    HashSet<String> parentFixupsNeeded = new HashSet<String>();
    if (retcode == StatusElement.SUCCESS.enumValue()) {
      if (folder.mSyncKey != null) {
        String syncKey = folder.mSyncKey.value();
        if (!TextUtils.isEmpty(syncKey)) {
          // Paired with endMailboxChanges in the finally block below, so the end call and the sync
          // key write happen even if a local update throws.
          MailboxUtilities.startMailboxChanges(mContext, mAccount.mId);
          try {
            // A move into Trash rewrites only the parentServerId column and then runs the Trash
            // subfolder cleanup; the display name is not stored in this branch.
            if (mParentMailbox != null && Mailbox.TYPE_TRASH == mParentMailbox.mType) {
              //0. update updateMailbox's parentServerId to newParentMailbox's serverId;
              ContentResolver cr = mContext.getContentResolver();
              ContentValues cv = new ContentValues();
              cv.put("parentServerId", mParentMailbox.mServerId);
              cr.update(ContentUris.withAppendedId(Mailbox.CONTENT_URI, mMailbox.mId), cv, null, null);
              Utils.cleanupTrashSubFolder(mContext, mAccount.mId, null);
              if (!TextUtils.isEmpty(mParentMailbox.mServerId))
                parentFixupsNeeded.add(mParentMailbox.mServerId);

              // mMailbox still holds the parent from before the move, so both the old parent and
              // Trash get repaired.
              if (!TextUtils.isEmpty(mMailbox.mParentServerId))
                parentFixupsNeeded.add(mMailbox.mParentServerId);
            } else {
              // Any other parent, including null, only updates the display name in memory and in
              // the row.
              mMailbox.mDisplayName = mDisplayName;
              ContentValues values = new ContentValues();
              values.put("displayName", mDisplayName);
              mMailbox.update(mContext, values);
            }

            // Looks up each parent by server id within this account and recomputes its flags and
            // its children's parent keys; an id with no matching row is skipped.
            for (String e : parentFixupsNeeded) {
              String accountSelector = "accountKey=" + mAccount.mId;
              ContentResolver cr = mContext.getContentResolver();
              Cursor c = cr.query(Mailbox.CONTENT_URI,
                  Mailbox.CONTENT_PROJECTION, "serverId=? and accountKey=?",
                  new String[] {
                      e, String.valueOf(mAccount.mId)
                  }, null);
              try {
                if (c.moveToFirst()) {
                  MailboxUtilities.setFlagsAndChildrensParentKey(mContext, c, accountSelector);
                }
              } finally {
                c.close();
              }
            }
          } finally {
            MailboxUtilities.endMailboxChanges(mContext, mAccount.mId);
            ContentValues cv = new ContentValues();
            // The server's new sync key is saved whatever the local updates did, so the next
            // hierarchy request uses it.
            cv.put("syncKey", syncKey);
            mAccount.update(mContext, cv);
          }

        }
      }
    } else if (retcode == StatusElement.NOT_EXIST.enumValue()) {
      try{
        AttachmentUtilities.deleteAllMailboxAttachmentFiles(mContext, mAccount.mId, mMailbox.mId);
        ContentResolver cr = mContext.getContentResolver();
        cr.delete(ContentUris.withAppendedId(Mailbox.CONTENT_URI, mMailbox.mId), null, null);
        if (!TextUtils.isEmpty(mMailbox.mParentServerId))
          parentFixupsNeeded.add(mMailbox.mParentServerId);
        for (String e : parentFixupsNeeded) {
          String accountSelector = "accountKey=" + mAccount.mId;
          Cursor c = cr.query(Mailbox.CONTENT_URI,
              Mailbox.CONTENT_PROJECTION, "serverId=? and accountKey=?",
              new String[] {
                  e, String.valueOf(mAccount.mId)
              }, null);
          try {
            if (c.moveToFirst()) {
              MailboxUtilities.setFlagsAndChildrensParentKey(mContext, c, accountSelector);
            }
          } finally {
            c.close();
          }
        }
      }finally {
        MailboxUtilities.endMailboxChanges(mContext, mAccount.mId);
      }
    }
    // Returns the raw status code; statuses other than SUCCESS and NOT_EXIST change nothing
    // locally.
    return retcode;
  }
}
