/*
 * Forwards an existing item under the SMART_FORWARD command with the new message as an RFC 822
 * body. It stores the collection id, item id, long id, occurrence and save flag, and the base
 * class reads each one back through its protected getter.
 */
package com.rentebex.eas.engine.protocol.client.request;

import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.client.EASClient;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;

import java.io.File;

public class RequestSmartForward extends EASRequestWithRfc822Body {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SMART_FORWARD;

    private final String mCollectionId;
    private final String mItemId;
    private final String mLongId;
    private final String mOccurrence;
    private final Boolean mSaveInSent;

    public RequestSmartForward(EASClient client,
            File rfc822File,
            String collectionId,
            String itemId,
            String longId,
            String occurrence,
            boolean saveInSent)
            throws SetURIException {
        super(client, rfc822File);
        mCollectionId = collectionId;
        mItemId = itemId;
        mLongId = longId;
        mOccurrence = occurrence;
        // Boxed from a primitive boolean, so getSaveInSent never returns null; the string fields
        // may be null if callers pass null.
        mSaveInSent = saveInSent;
        // Runs after every field is assigned, so any getter consulted while the URI is set returns
        // the given value and not null.
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    protected String getCollectionId() {
        return mCollectionId;
    }

    @Override
    protected String getItemId() {
        return mItemId;
    }

    @Override
    protected String getLongId() {
        return mLongId;
    }

    @Override
    protected String getOccurrence() {
        return mOccurrence;
    }

    @Override
    protected Boolean getSaveInSent() {
        return mSaveInSent;
    }
}
