/*
 * Shows an account's folders by loading them in the background into one in-memory cursor and
 * handing it to the adapter. onActivityCreated reads the arguments set by newInstance, chooses the
 * adapter and starts the loader. MailboxesLoader runs one query per level, copies the rows in
 * display order, and reloads when anything under EmailContent.CONTENT_URI changes. A click reads
 * the row's id and rowType from that cursor and reports through the Callback given to setCallback;
 * with no callback set, clicks do nothing.
 */
package com.android.email.activity;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.motorola.email.activity.ManageFoldersActivity;
import com.motorola.email.activity.ManageFoldersAdapter;

/**
 * The folders of an account with their counts. Each folder is followed by its sub-folders; with a
 * parent folder given, that folder heads the list and only its sub-folders follow.
 */
public class MailboxListFragment extends ListFragment {
    private static final String ARG_ACCOUNT_ID = "accountId";
    private static final String ARG_PARENT_ID = "parentMailboxId";
    private static final String ARG_HIGHLIGHT = "enableHighlight";
    /**
     * The single ? takes the account id; callers append parentKey=? and pass the account first.
     * Folders of type TYPE_NOT_EMAIL and above, and of type 10000, are left out.
     */
    private static final String VISIBLE = "accountKey=? AND flagVisible=1 AND type<"
            + Mailbox.TYPE_NOT_EMAIL + " AND type!=10000";

    public interface Callback {
        void onMailboxSelected(long accountId, long mailboxId, boolean nestedNavigation);
        void onAccountSelected(long accountId);
        void onParentMailboxChanged(long mailboxId);
    }

    private Callback mCallback;
    private MailboxFragmentAdapter mAdapter;
    private long mAccountId;
    /**
     * -1 selects the top-level list; any other value lists that folder's sub-folders.
     */
    private long mParentId;

    public static MailboxListFragment newInstance(long accountId, long parentMailboxId,
            boolean enableHighlight) {
        final MailboxListFragment f = new MailboxListFragment();
        final Bundle args = new Bundle();
        args.putLong(ARG_ACCOUNT_ID, accountId);
        args.putLong(ARG_PARENT_ID, parentMailboxId);
        args.putBoolean(ARG_HIGHLIGHT, enableHighlight);
        f.setArguments(args);
        return f;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAccountId = getArguments().getLong(ARG_ACCOUNT_ID);
        mParentId = getArguments().getLong(ARG_PARENT_ID);
        // Both adapters get a null callback here, so no per-row hook runs.
        mAdapter = getActivity() instanceof ManageFoldersActivity
                ? new ManageFoldersAdapter(getActivity(), null)
                : new MailboxFragmentAdapter(getActivity(), null);
        setListAdapter(mAdapter);
        // With highlighting one row can stay checked; without it rows are never checked.
        getListView().setChoiceMode(getArguments().getBoolean(ARG_HIGHLIGHT)
                ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
        // Id 0 is the only loader; on a recreated fragment initLoader reuses the existing loader
        // and its last cursor.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return new MailboxesLoader(getActivity(), mAccountId, mParentId);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                // The loader closes the old cursor itself in deliverResult, so swapCursor, which
                // leaves it open, is used rather than changeCursor.
                mAdapter.swapCursor(data);
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                mAdapter.swapCursor(null);
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final Cursor c = (Cursor) mAdapter.getItem(position);
        final long mailboxId = MailboxFragmentAdapter.getId(c);
        if (mCallback != null) {
            // A click on any row but the open parent also reports a new parent; the header row
            // only selects itself. nestedNavigation is always false here.
            if (c.getInt(c.getColumnIndex("rowType")) != MailboxFragmentAdapter.ROW_TYPE_CURMAILBOX) {
                mCallback.onParentMailboxChanged(mailboxId);
            }
            mCallback.onMailboxSelected(mAccountId, mailboxId, false);
        }
    }

    /** Reads the folders in the order the list shows them, again whenever they change. */
    static class MailboxesLoader extends AsyncTaskLoader<Cursor> {
        private final long mAccountId;
        private final long mParentId;
        /**
         * Registered on EmailContent.CONTENT_URI and its descendants while started; a change there
         * triggers a reload.
         */
        private final ContentObserver mObserver = new ForceLoadContentObserver();
        /**
         * Last delivered cursor, owned by the loader until it is replaced or the loader is reset.
         */
        private Cursor mCursor;

        MailboxesLoader(Context context, long accountId, long parentId) {
            super(context);
            mAccountId = accountId;
            mParentId = parentId;
        }

        @Override
        public Cursor loadInBackground() {
            final MatrixCursor result = new MatrixCursor(MailboxFragmentAdapter.MATRIX_PROJECTION);
            final String account = Long.toString(mAccountId);
            // Example with parent 12: row 12 first as rowType 2, then its visible sub-folders by
            // name as rowType 3. The parent row is queried by id alone, without the visibility
            // filter.
            if (mParentId != -1) {
                addRows(result, MailboxFragmentAdapter.CURMAILBOX_PROJECTION, "_id=?",
                        new String[] { Long.toString(mParentId) });
                addRows(result, MailboxFragmentAdapter.SUBMAILBOX_PROJECTION,
                        VISIBLE + " AND parentKey=?", new String[] { account, Long.toString(mParentId) });
            } else {
                // Top level means parentKey 0 or below, sorted by type then name. Each folder is
                // followed at once by its direct sub-folders by name, e.g. Inbox, Inbox/A,
                // Inbox/B, then the next top-level folder; deeper levels are not queried.
                final Cursor top = getContext().getContentResolver().query(Mailbox.CONTENT_URI,
                        MailboxFragmentAdapter.PROJECTION, VISIBLE + " AND parentKey<=0",
                        new String[] { account }, "type, displayName");
                try {
                    while (top.moveToNext()) {
                        addRow(result, top);
                        addRows(result, MailboxFragmentAdapter.SUBMAILBOX_PROJECTION,
                                VISIBLE + " AND parentKey=?", new String[] { account, top.getString(0) });
                    }
                } finally {
                    top.close();
                }
            }
            // The notification URI lets whoever holds the cursor hear of changes as well.
            result.setNotificationUri(getContext().getContentResolver(), EmailContent.CONTENT_URI);
            return result;
        }

        private void addRows(MatrixCursor result, String[] projection, String selection, String[] args) {
            final Cursor c = getContext().getContentResolver().query(Mailbox.CONTENT_URI,
                    projection, selection, args, "displayName");
            try {
                while (c.moveToNext()) {
                    addRow(result, c);
                }
            } finally {
                c.close();
            }
        }

        private static void addRow(MatrixCursor result, Cursor c) {
            // Copies the result's seven columns from c by position as strings; extra columns of a
            // wider projection are dropped, and MatrixCursor parses the strings back when getInt
            // or getLong is called.
            final Object[] row = new Object[result.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = c.getString(i);
            }
            result.addRow(row);
        }

        @Override
        public void deliverResult(Cursor data) {
            // The old cursor is closed only after the new one is delivered, so the adapter never
            // holds a closed cursor; delivering the same cursor again does not close it.
            final Cursor old = mCursor;
            mCursor = data;
            if (isStarted()) {
                super.deliverResult(data);
            }
            if (old != null && old != data && !old.isClosed()) {
                old.close();
            }
        }

        @Override
        public void onCanceled(Cursor data) {
            // A canceled load never reaches deliverResult, so its cursor is closed here.
            if (data != null && !data.isClosed()) {
                data.close();
            }
        }

        @Override
        protected void onStartLoading() {
            // Unregistering first keeps repeated starts from registering the observer twice.
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            getContext().getContentResolver().registerContentObserver(EmailContent.CONTENT_URI,
                    true, mObserver);
            if (mCursor != null) {
                // A cached cursor is shown at once; a new load runs only if content changed while
                // stopped or nothing is cached yet.
                deliverResult(mCursor);
            }
            if (takeContentChanged() || mCursor == null) {
                forceLoad();
            }
        }

        @Override
        protected void onReset() {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            if (mCursor != null && !mCursor.isClosed()) {
                mCursor.close();
            }
            mCursor = null;
        }
    }
}
