package com.motorola.email.activity;

import android.content.Context;
import android.database.Cursor;

import com.android.email.Clock;
import com.android.email.FolderProperties;
import com.android.email.R;
import com.android.email.activity.AccountSelectorAdapter;
import com.android.email.activity.RecentMailboxManager;
import com.motorola.emailcommon.provider.AccountSelection;

/**
 * Builds the account selector rows from the AccountSelection provider. Recent folders are
 * requested only in single-pane mode.
 */
public class MotorolaAccountsLoader extends AccountSelectorAdapter.AccountsLoader {
        
        private final Context mContext;
        private final long mAccountId;
        private final long mMailboxId;
        private final FolderProperties mFolderProperties;
        private final boolean mUseTwoPane;
        
        public MotorolaAccountsLoader(Context context, long accountId, long mailboxId, boolean useTwoPane) {
            super(context, accountId, mailboxId, useTwoPane);
            
            setUri(AccountSelection.CONTENT_URI.buildUpon()
                    .appendQueryParameter("accountId", Long.toString(accountId))
                    .appendQueryParameter("selectRecentFolders", Boolean.toString(!useTwoPane))
                    .build());
            // With null projection and sort, the provider decides the columns and the order. The
            // code below reads columns 0 to 7 by index, so that layout must hold.
            setProjection(null);
            setSortOrder(null);
            
            mContext = context;
            mAccountId = accountId;
            mMailboxId = mailboxId;
            mFolderProperties = FolderProperties.getInstance(context);
            mUseTwoPane = useTwoPane;
        }

        @Override
        public Cursor loadInBackground() {
            // If recent folders are to be displayed, and they're not yet initialized, then initialize
            // them. 1152921504606846976L is the combined view account id.
            if (!mUseTwoPane && mAccountId != 1152921504606846976L) {
                RecentMailboxManager.getInstance(mContext).ensureDefaultsInitialized(mAccountId,
                        Clock.INSTANCE.getTime());
            }
            return super.loadInBackground();
        }
        
        // create a new CursorWithExtras that will hold the extras
        // add this + the accounts inside + the recent mailboxes to
        // the CursorWithExtras
        @Override
        protected AccountSelectorAdapter.CursorWithExtras prepareCursor(Cursor accounts) {
            final AccountSelectorAdapter.CursorWithExtras cursor = new AccountSelectorAdapter.CursorWithExtras(
                    AccountSelectorAdapter.ADAPTER_PROJECTION, accounts);
            // Add a header row
            addHeaderRow(cursor, mContext.getString(R.string.account_selector_my_accounts));
            // Add the accounts, get the position of the current account
            int position = addAccountsToCursor(cursor, accounts);
            // Add the recent mailboxes
            addMailboxesToCursor(cursor, accounts, position);

            // These are set after the rows are added. The lookups below use the account and
            // mailbox found among them.
            cursor.mAccountId = mAccountId;
            cursor.mMailboxId = mMailboxId;

            if (cursor.mMailboxDisplayName == null) {
                // The current mailbox was not found among the rows above.
                if (mAccountId == 1152921504606846976L) {
                    // In combined view, a mailbox id of -1 leaves the mailbox info unset.
                    if (mMailboxId != -1L) {
                        // This is the combined view case.
                        cursor.setCombinedMailboxInfo(mContext, mMailboxId);
                    }
                } else {
                    cursor.fetchMailboxInfo(mContext);
                }
            }
            return cursor;
        }

        // add the account rows; returns the position of the current account, or -1
        private int addAccountsToCursor(AccountSelectorAdapter.CursorWithExtras cursor, Cursor accounts) {
            // Account rows (column 0 equal to 1) come first in the accounts cursor. The loop stops
            // at the first row of another type.
            int position = -1;
            int unreadTotal = 0;
            accounts.moveToPosition(-1);
            // account rows have type 1
            while (accounts.moveToNext() && accounts.getInt(0) == 1) {
                cursor.mAccountCount++;
                long id = accounts.getLong(1);
                String displayName = accounts.getString(2);
                String emailAddress = accounts.getString(3);
                int unreadCount = accounts.getInt(4);
                long inboxId = accounts.getLong(5);
                unreadTotal += unreadCount;
        
                // Save off if we found our current account/mailbox row
                if (inboxId != -1L && inboxId == mMailboxId) {
                    cursor.mMailboxDisplayName = mFolderProperties.getDisplayName(
                            0, inboxId, null);
                    cursor.mMailboxMessageCount = unreadCount;
                }
                if (mAccountId == id) {
                    // if true, we have our real account id (not combined view)
                    position = cursor.mAccountCount;
                    cursor.mAccountExists = true;
                    cursor.mAccountDisplayName = displayName;
                }
                addRow(cursor, 1, id, displayName, emailAddress, unreadCount,
                        -1, id);
            }
            // if there's more than 1 account, add the combined view row
            if (cursor.mAccountCount > 1) {
                String emailAddress = mContext.getResources().getQuantityString(
                        R.plurals.picker_combined_view_subtitle, cursor.mAccountCount, cursor.mAccountCount);
                String displayName = mContext.getString(R.string.picker_combined_view_title);
                addRow(cursor, 1, 1152921504606846976L,
                        displayName, emailAddress, unreadTotal, -1, 1152921504606846976L);
                cursor.mAccountCount++;
            }

            // Special case - we're in combined view mode
            if (mAccountId == 1152921504606846976L) {
                cursor.mAccountExists = true;
                cursor.mAccountDisplayName = mContext.getString(R.string.picker_combined_view_title);
                // For mailbox id -2 in combined view, the name comes from getCombinedMailboxName
                // and the count is the unread total across all accounts.
                if (mMailboxId == -2L) {
                    cursor.mMailboxDisplayName = mFolderProperties.getCombinedMailboxName(
                            mMailboxId);
                    cursor.mMailboxMessageCount = unreadTotal;
                }
            }
            return position;
        }
        
        // Add mailboxes to the CursorWithExtras, either the recent mailboxes + 'Show All Folders'
        // or just 'Show All Folders' in the combined view
        private void addMailboxesToCursor(AccountSelectorAdapter.CursorWithExtras cursor, Cursor accounts, int position) {
            if (mAccountId == 1152921504606846976L) {
                if (!mUseTwoPane) {
                    addShowAllFoldersRow(cursor, position);
                }
            } else {
                String accountEmail = null;
                // position has been determined from the above call to addAccountsToCursor
                if (position != -1) {
                    // Reads the current account's address from the wrapper row recorded by
                    // addAccountsToCursor.
                    cursor.moveToPosition(position);
                    accountEmail = cursor.getString(cursor.getColumnIndex("emailAddress"));
                }
        
                // Use mAccountCount, as the combined view row might have been added to the
                // cursor wrapper by addAccountsToCursor
                cursor.mRecentCount = accounts.getCount() -
                        (cursor.mAccountCount == 1 ? 1 : (cursor.mAccountCount - 1));
                if (!mUseTwoPane) {
                    addHeaderRow(cursor, mContext.getString(R.string.account_selector_recent_folders,
                            accountEmail));
                }
                if (cursor.mRecentCount > 0) {
                    addMailboxRows(cursor, position, accounts);
                }

                // Add 'Show All Folders'
                if (!mUseTwoPane) {
                    addShowAllFoldersRow(cursor, position);
                }
            }
        }
        
        // add the mailbox rows to the CursorWithExtras
        protected void addMailboxRows(AccountSelectorAdapter.CursorWithExtras cursor, int position, Cursor accounts) {

            // The mailboxes are the last mRecentCount rows of "accounts".
            accounts.moveToPosition(accounts.getCount() - cursor.mRecentCount - 1);
            while(accounts.moveToNext()) {
                long id = accounts.getLong(1);
                String displayName = accounts.getString(2);
                String emailAddress = accounts.getString(3);
                int unreadCount = accounts.getInt(4);
                long accountId = accounts.getLong(6);
                int mailboxType = accounts.getInt(7);
                // An id of -1 marks the provider's show-all-folders row. It gets the fixed title
                // and sets mHasShowAllFolders.
                if (id != -1L) {
                    displayName = mFolderProperties.getDisplayName(mailboxType, id, displayName);
                    // Save off if we found our current account/mailbox row
                    if(mMailboxId == id) {
                        cursor.mMailboxDisplayName = displayName;
                        cursor.mMailboxMessageCount = unreadCount;
                    }
                } else {
                    displayName = mContext.getString(R.string.picker_all_folders_title);
                    cursor.mHasShowAllFolders = true;
                }
                // mailbox rows have type 0
                addRow(cursor, 0,
                        id, displayName, emailAddress, unreadCount, position, accountId);
        
            }
        }
        
    }
