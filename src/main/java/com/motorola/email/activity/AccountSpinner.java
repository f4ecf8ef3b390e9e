package com.motorola.email.activity;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.android.email.data.ThrottlingCursorLoader;
import com.motorola.email.R;
import com.motorola.email.utils.ThemeUtils;
import com.motorola.emailcommon.provider.Account;

/**
 * Spinner listing accounts through a cursor; it can show one Account on its own until the account
 * table has loaded, then swap to the full list.
 */
public class AccountSpinner extends Spinner {
    CursorAdapter mAdapter;
    /**
     * Account ID waiting to be selected once a usable cursor arrives; -1 means nothing is pending.
     */
    private long mAccountIdToBeSelected = -1;
    /**
     * Account cursor delivered by the loader before any adapter existed; it is held here and bound
     * on the next selection request.
     */
    private Cursor mPrefetchedCursor;

    public AccountSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccountSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AccountSpinner(Context context, AttributeSet attrs, int defStyle, int mode) {
        super(context, attrs, defStyle, mode);
    }

    /**
     * Sets the currently displayed account.
     * @param account the {@link Account} to display
     */
    public void setSelectedAccount(Account account) {
        // If the account table hasn't been loaded into the adapter yet, show just this account
        // until it is.
        Cursor c = mAdapter != null ? mAdapter.getCursor() : null;
        // While only a single-account wrapper is bound, each call replaces it with a fresh
        // wrapper. The ID is kept so the loaded table can later select the same account.
        if ((c == null && mPrefetchedCursor == null) || c instanceof AccountWrapperCursor) {
            if (mAdapter == null) {
                mAdapter = new AccountSpinnerAdapter(getContext());
                setAdapter(mAdapter);
            }
            mAdapter.swapCursor(new AccountWrapperCursor(account));
            mAccountIdToBeSelected = account.mId;
        } else {
            setSelectedAccount(account.mId);
        }
    }

    /**
     * Sets the currently displayed account. The {@link Account} table must have already been loaded
     * in order for this to succeed.
     * @param accountId ID of the {@link Account} to display
     */
    public void setSelectedAccount(long accountId) {
        // If we don't have an adapter set, and if We haven't prefetched the cursor yet, it's too
        // early - we'll have to wait for it to be set before we attempt the search.
        Cursor c = mAdapter != null ? mAdapter.getCursor() : null;
        // With no bound cursor and nothing prefetched, only the ID is stored; onLoadFinished
        // selects it later.
        if (c == null) {
            if (mPrefetchedCursor == null) {
              mAccountIdToBeSelected = accountId;
              return;
            } else {
                if (mAdapter == null) {
                    mAdapter = new AccountSpinnerAdapter(getContext());
                    setAdapter(mAdapter);
                }
                // The prefetched cursor moves to the adapter and the field is cleared, so it has a
                // single owner.
                mAdapter.swapCursor(mPrefetchedCursor);
                c = mPrefetchedCursor;
                mPrefetchedCursor = null;
            }
        }

        // If we've got a cursor, and the necessary ID, we can attempt to find the correct spinner
        // position.
        int position = c.getCount();
        c.moveToPosition(position);
        while (true) {
            if (!c.moveToPrevious()) {
                break;
            }
            position = c.getPosition();
            // Column 0 holds the account ID
            if (accountId == c.getLong(0)) {
                break;
            }
        }
        setSelection(position);
        // The pending request is resolved, so a later load finish does not reselect.
        mAccountIdToBeSelected = -1;
    }

    /**
     * Returns the currently displayed account
     */
    public Account getSelectedAccount() {
        // The selected item is the adapter's cursor, moved to the selected row.
        Cursor c = (Cursor) getSelectedItem();
        if (c == null) {
            return null;
        } else if (c instanceof AccountWrapperCursor) {
            // The wrapper hands back the Account it was built from, not one restored from its
            // partial row.
            return ((AccountWrapperCursor) c).mAccount;
        } else {
            Account account = new Account();
            account.restore(c);
            return account;
        }
    }

    public LoaderManager.LoaderCallbacks<Cursor> createLoaderCalback() {
        return new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // The default account sorts first, then accounts are ordered by _id. This puts the
                // default at position 0, the fallback in setSelectedAccount.
                return new ThrottlingCursorLoader(getContext(), Account.CONTENT_URI,
                        Account.CONTENT_PROJECTION, null, null, "isDefault DESC, _id");
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                if (mAdapter == null) {
                    // With no adapter and no pending selection, the cursor is only held; no
                    // adapter is created yet.
                    if (mAccountIdToBeSelected == -1) {
                      mPrefetchedCursor = data;
                      return;
                    }
                    mAdapter = new AccountSpinnerAdapter(getContext());
                    setAdapter(mAdapter);
                }
                mAdapter.swapCursor(data);

                if (mAccountIdToBeSelected != -1) {
                    setSelectedAccount(mAccountIdToBeSelected);
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                // The loader's data is no longer usable, so neither the prefetched reference nor
                // the adapter may keep it.
                mPrefetchedCursor = null;
                if (mAdapter != null) {
                    mAdapter.swapCursor(null);
                }
            }
        };
    }

    /**
     * Listener for account selection.
     */
    public interface OnAccountSelectedListener {
    }

    /**
     * Adapter class for the account spinner. This adapter uses layouts that are compatible
     * with spinners, or two lines layouts for dropdowns.
     */
    private static class AccountSpinnerAdapter extends CursorAdapter {
        private final LayoutInflater mInflater;
        private int mTextColor;

        public AccountSpinnerAdapter(Context context) {
            // No cursor at construction; cursors arrive later through swapCursor.
            super(context, null /*cursor*/, false /*autoRequery*/);
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Text color comes from a theme attribute
            mTextColor = context.getResources().getColor(ThemeUtils.getResourceId(context,
                    2130771996));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return mInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
        }

        @Override
        public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
            return mInflater.inflate(R.layout.account_selector_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Column 2 holds the email address, column 1 the display name
            String email = cursor.getString(2);
            // Dropdown rows show name and email, while the closed spinner shows only the email.
            if (view instanceof TwoLineListItem) { // Normal pop-up
                TextView text = (TextView) view.findViewById(android.R.id.text1);
                String name = cursor.getString(1);
                text.setText(name);
                text = (TextView) view.findViewById(android.R.id.text2);
                text.setText(email);
            } else if (view instanceof TextView) {
                ((TextView) view).setTextColor(mTextColor);
                ((TextView) view).setText(email);
            }
        }
    }

    /**
     * A cursor wrapper that wraps a single {@link Account} instance to make it look like a
     * {@link Cursor}, so we can bind only to a single element in our {@link SpinnerAdapter} when
     * an Account instance is being used.
     */
    private static class AccountWrapperCursor extends MatrixCursor {
        final Account mAccount;

        /**
         * One-row cursor over the full account projection. Only columns 0, 1 and 2 are filled,
         * which are the ones read by setSelectedAccount and bindView; the rest stay null.
         */
        AccountWrapperCursor(Account account) {
            super(Account.CONTENT_PROJECTION, 1);
            mAccount = account;
            Object[] values = new Object[Account.CONTENT_PROJECTION.length];
            values[0] = account.mId;
            values[2] = account.mEmailAddress;
            values[1] = account.mDisplayName;
            addRow(values);
        }
    }
}
