/*
 * Holds the values of a SmartReply request whose body is a MIME file, and hands them to the base
 * class through its protected getter overrides. The URI is set once, at the end of the
 * constructor.
 */
package com.rentebex.eas.engine.protocol.client.request;

import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.client.EASClient;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;

import java.io.File;

public class RequestSmartReply extends EASRequestWithRfc822Body {
	public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SMART_REPLY;

	private final String mCollectionId;
	private final String mItemId;
	private final String mLongId;
	private final String mOccurrence;
	private final Boolean mSaveInSent;

	public RequestSmartReply(EASClient client, File mimeFile,
			String collectionId, String itemId, String longId,
			String occurrence, boolean saveInSent) throws SetURIException {
		super(client, mimeFile);

		mCollectionId = collectionId;
		mItemId = itemId;
		mLongId = longId;
		mOccurrence = occurrence;
		// The primitive argument is boxed here, so getSaveInSent never returns null for this
		// class.
		mSaveInSent = saveInSent;

		// Called after every field is assigned, so any getter it reaches already sees the
		// constructor's values.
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
