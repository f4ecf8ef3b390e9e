/*
 * Turns one collection's part of a parsed Sync response into calls on subclass handlers, then
 * saves the mailbox changes that follow. parse() pulls the sync key, status, more-available flag
 * and the server-command and client-response arrays for the collection. It records a changed sync
 * key on the adapter, runs the non-empty handler arrays in a fixed order and calls commit().
 * Finally it writes the key and any interval change to the mailbox row under the service's
 * synchronizer. Subclasses supply the handlers and commit().
 */
package com.rentebex.eas.engine.job.adapter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.rentebex.eas.Email;
import com.rentebex.eas.engine.EasSyncService;
import com.rentebex.eas.engine.ExchangeService;
import com.rentebex.eas.engine.protocol.client.response.ResponseSync;
import com.rentebex.eas.engine.protocol.namespace.AirSync.AddElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.ChangeElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.DeleteElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.SoftDeleteElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.StatusElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.SyncElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.SyncKeyElement;
import com.rentebex.eas.engine.protocol.namespace.ContainerElement;

import java.io.IOException;

public abstract class AbstractJobSyncParser {
	protected EasSyncService mService;
	protected AbstractJobSyncAdapter mAdapter;
	protected Context mContext;
	protected ContentResolver mContentResolver;
	protected Mailbox mMailbox;
	protected Account mAccount;
	private SyncElement	mSyncElement;

	private boolean mLooping;

	/**
	 * Context, mailbox and account come from the adapter's service, not from the adapter's own
	 * mailbox field.
	 */
	public AbstractJobSyncParser(SyncElement _element, AbstractJobSyncAdapter _adapter) throws IOException {
		mAdapter = _adapter;
		mService = _adapter.mService;
		mContext = mService.mContext;
		mContentResolver = mContext.getContentResolver();
		mMailbox = mService.mMailbox;
		mAccount = mService.mAccount;
		mSyncElement = _element;
	}

	public abstract void commit() throws IOException;

	public abstract void commandAdds(AddElement[] _adds) throws IOException;

	public abstract void commandDeletes(DeleteElement[] _deleteElements) throws IOException;
	public abstract void commandSoftDeletes( SoftDeleteElement[] _softdeleteElements) throws IOException;

	public abstract void commandChanges( ChangeElement[] _changes ) throws IOException;

	public abstract void responseAdds( AddElement[] _elements ) throws IOException;

	public abstract void responseDeletes( DeleteElement[] _deleteElements ) throws IOException;

	public abstract void responseUpdates(ChangeElement[] _updateElements) throws IOException;

	public void responseSoftDeletes(SoftDeleteElement[] _softDeleteElements) throws IOException {
	}

    /**
     * Set only by parse(): true when more data is available and the sync key did not change in
     * that response.
     */
    public boolean isLooping() {
        return mLooping;
    }
    
	/**
	 * Returns whether the server has more data for the collection. Example: an adapter key of "0"
	 * with status SUCCESS returns true without running any handlers; with any other status or
	 * none, it returns false.
	 */
	public boolean parse(String _collectionID) throws IOException {
		boolean	responseMore	= false;
		boolean loopingRequested = false;
		boolean abortSyncs = false;
		boolean	updateMailbox = false;
		int	syncInterval = this.mMailbox.mSyncInterval;

		// Reset on each call so a value from an earlier response is never reported.
		mLooping = false;

		ContentValues cv = new ContentValues();

        CollectionIdElement collectionId = CollectionIdElement.createInstance(_collectionID);

		SyncKeyElement syncKey				= ResponseSync.getSyncKey( this.mSyncElement, collectionId );
		AddElement[] commandAdds				= ResponseSync.getCommandAdd( this.mSyncElement, collectionId );
		DeleteElement[] commandDeletes			= ResponseSync.getCommandDelete( this.mSyncElement, collectionId );
		SoftDeleteElement[] commandSoftDeletes	= ResponseSync.getCommandSoftDelete( this.mSyncElement, collectionId );
		ChangeElement[] commandChanges			= ResponseSync.getCommandChange( this.mSyncElement, collectionId );
		
		AddElement[] responseAdds				= ResponseSync.getResponseAdd( this.mSyncElement, collectionId );
		DeleteElement[] responseDeletes			= ResponseSync.getResponseDelete( this.mSyncElement, collectionId );
		ChangeElement[] responseUpdates			= ResponseSync.getResponseChange( this.mSyncElement, collectionId );

		boolean		initSync = false;
		StatusElement statusElement = ResponseSync.getStatus( this.mSyncElement, collectionId );;

		// Under a "0" key, initSync is true in both branches, so only commit() and the mailbox
		// update run.
		if (mAdapter.getSyncKey().equals("0")) {	// In the case that the status of fetching sync key is 1(success) and server does not send any response,
			responseMore = false;					// it means that there are no current data in the server. but,
			initSync = true;						// it should return true for fetching current data from the server.
			if( statusElement != null && statusElement.enumValue() == StatusElement.SUCCESS.enumValue() ) {
				responseMore = true;
				initSync = true;					// Do not sync when initializing its syncKey.
			}
		} else {
			responseMore = ResponseSync.moreAvailable( this.mSyncElement, collectionId );
		}

		// New sync key to save in the mailbox after sync completes
		if (syncKey != null) {
			Email.d(mContext, "Adapter", "Parsed key for " + mMailbox.mDisplayName + ": " + syncKey.value());
			
			// A new key is set on the adapter at once, but this method writes it to the mailbox
			// row only after commit(); a changed key also keeps mLooping false.
			if( !TextUtils.equals(syncKey.value(), mMailbox.mSyncKey) )
			{
				mAdapter.setSyncKey( syncKey.value(), true );
				cv.put( "syncKey", syncKey.value() );
				updateMailbox = true;
				loopingRequested = true;
			}

			// Any response carrying a sync key, changed or not, moves interval -2 to -4 and -3 to
			// -7.
			if ( this.mMailbox.mSyncInterval == -2 )
			{
				this.mMailbox.mSyncInterval = -4;
			}
			else if ( this.mMailbox.mSyncInterval == -3 )
			{
				this.mMailbox.mSyncInterval	= -7;
			}
		}

		// Example: if the key changes and more is available, parse returns true but isLooping()
		// stays false.
		if (responseMore && !loopingRequested) {
			mLooping = true;
		}

		if ( !initSync )
		{
			// Handlers run in this order: server changes, deletes, soft deletes and adds, then
			// responses to this client's adds, changes and deletes; each runs only with a
			// non-empty array.
			if ( isExistItem( commandChanges ) ) commandChanges( commandChanges );

			if ( isExistItem( commandDeletes ) ) commandDeletes( commandDeletes );

			if ( isExistItem( commandSoftDeletes ) ) commandSoftDeletes( commandSoftDeletes );

			if ( isExistItem( commandAdds ) ) commandAdds( commandAdds );

			if ( isExistItem( responseAdds ) ) responseAdds( responseAdds );

			if ( isExistItem( responseUpdates ) ) responseUpdates( responseUpdates );

			if ( isExistItem( responseDeletes ) ) responseDeletes( responseDeletes );
		}

		// commit() runs even on an initial sync, and always before the mailbox row is updated.
		commit();

		// Compares against the interval read at the start, so a change made earlier in this call
		// is saved.
		if ( this.mMailbox.mSyncInterval != syncInterval )
		{
			Email.d( mContext, "Adapter", "sync interval changed : " + this.mMailbox.mSyncInterval + " before " + syncInterval );
			cv.put( "syncInterval", this.mMailbox.mSyncInterval );
			updateMailbox = true;
		}

		if ( updateMailbox )
		{
			synchronized( this.mService.getSynchronizer() )
			{
				this.mMailbox.update( this.mContext, cv );
			}
		}

		if ( abortSyncs )
		{
			Email.d( mContext, "Adapter", "Aborting account syncs due to mailbox change to ping..." );

			ExchangeService.stopAccountSyncs( this.mAccount.mId );
		}

		Email.d( this.mContext, "Adapter", "Returning moreAvailable = " + responseMore );

		return responseMore;
	}

	/**
	 * True only for a non-null array with at least one element, so parse() never hands handlers a
	 * null or empty array.
	 */
	boolean isExistItem( ContainerElement[] _elements )
	{
		if ( _elements != null && _elements.length > 0 ) return true;

		return false;
	}

}
