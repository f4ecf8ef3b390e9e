/*
 * Handles a mail Sync whose only job is to bring back message bodies. The add, change and delete
 * lists are all null, so no local changes go out. parse() takes the Fetch responses for the
 * collection and finds each message by server id within this adapter's mailbox. It then lets the
 * email parser fill in text and HTML, and writes whichever of the two came back into the message's
 * body row. The lifecycle hooks do nothing.
 */
package com.rentebex.eas.engine.job.adapter;

import android.content.ContentValues;
import android.database.Cursor;

import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.rentebex.eas.engine.EasSyncService;
import com.rentebex.eas.engine.protocol.client.response.ResponseSync;
import com.rentebex.eas.engine.protocol.namespace.AirSync.AddElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.ChangeElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.DeleteElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.FetchElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.SyncElement;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import java.io.IOException;
import java.util.Vector;

/**
 * The adapter of a Sync that only fetches messages of a mail collection: it sends no local
 * changes and writes the fetched bodies into the messages.
 */
public class FetchJobAdapter extends AbstractJobSyncAdapter {
    /**
     * The placeholders are filled by find(): first the server id, then this mailbox's id as a
     * string, so a server id that also exists in another mailbox is not matched.
     */
    private static final String WHERE_SERVER_ID = "syncServerId=? AND mailboxKey=?";

    public FetchJobAdapter(Mailbox mailbox, EasSyncService service) {
        super(mailbox, service);
    }

    @Override
    public boolean isSyncable() {
        return true;
    }

    @Override
    public String getCollectionName() {
        return "Email";
    }

    @Override
    public Vector<AddElement> getAddItemList() {
        return null;
    }

    @Override
    public Vector<ChangeElement> getChangeItemList() {
        return null;
    }

    @Override
    public Vector<DeleteElement> getDeleteItemList() {
        return null;
    }

    @Override
    public boolean parse(String collectionId, TopLevelElement topLevelElement) throws IOException {
        FetchElement[] fetches = ResponseSync.getFetch((SyncElement) topLevelElement,
                CollectionIdElement.createInstance(collectionId));
        // With no Fetch elements for this collection there is nothing to write, and the method
        // returns false as it does after writing.
        if (fetches == null) {
            return false;
        }
        for (FetchElement fetch : fetches) {
            // A fetch with no server id cannot be matched to a row, and one with no application
            // data has no body to store, so both are skipped.
            if (fetch.mServerId == null || fetch.mApplicationData == null) {
                continue;
            }
            // A fetch for a message that is not stored locally is skipped; no new message is
            // created here.
            EmailContent.Message msg = find(fetch.mServerId.value());
            if (msg == null) {
                continue;
            }
            // Both bodies are cleared first, so only the text and HTML that this fetch's parsing
            // sets end up in the ContentValues below.
            msg.mText = null;
            msg.mHtml = null;
            EmailJobSyncAdapter.parseEmailProperties(mContext, mAccount.mId, msg,
                    fetch.mApplicationData.mEmail, fetch.mApplicationData.mBody, false);
            ContentValues cv = new ContentValues();
            if (msg.mText != null) cv.put("textContent", msg.mText);
            if (msg.mHtml != null) cv.put("htmlContent", msg.mHtml);
            // If parsing yielded neither text nor HTML, the body row is left untouched rather than
            // updated with an empty set.
            if (cv.size() > 0) {
                EmailContent.Body.updateBodyWithMessageId(mContext, msg.mId, cv);
            }
        }
        // The result is false whether or not any body was written.
        return false;
    }

    private EmailContent.Message find(String serverId) {
        Cursor c = mContentResolver.query(EmailContent.Message.CONTENT_URI,
                EmailContent.Message.CONTENT_PROJECTION, WHERE_SERVER_ID,
                new String[] {serverId, Long.toString(mMailbox.mId)}, null);
        if (c == null) {
            return null;
        }
        try {
            // Only the first matching row is used; null when the query matched nothing.
            return c.moveToFirst() ? EmailContent.getContent(c, EmailContent.Message.class) : null;
        } finally {
            c.close();
        }
    }

    @Override
    public boolean onCommandPrepare() {
        return true;
    }

    @Override
    public void onCommandExecuted() {
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void wipe() {
    }
}
