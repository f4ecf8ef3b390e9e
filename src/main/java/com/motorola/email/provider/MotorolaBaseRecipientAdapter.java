/*
 * Recipient adapter that adds this account's address history from the email provider to contact
 * suggestions. While the user types, SuggestionsFilter queries contacts, fills any free slots with
 * history rows matching the typed text, and asks other directories only if slots are still free.
 * For the no-input case, getSuggestions runs on a worker thread and returns a SuggestionsResult
 * that publishSuggestions installs on the UI thread. Each history row is looked up in contacts: a
 * match becomes a contact entry, and no match becomes an entry with contact id -3. A shared
 * existingDestinations set prevents duplicate addresses.
 */
package com.motorola.email.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.view.View;
import android.widget.Filter;
import android.widget.ImageView;

import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.RecipientEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * A base class for {@link RecipientEditTextView}'s Adapter which manages address history suggestions.
 */
public abstract class MotorolaBaseRecipientAdapter extends BaseRecipientAdapter implements MotorolaAccountSpecifier {

    /**
     * Result cap used when no count is given; it also limits the address-history rows fetched per
     * filter.
     */
    private static final int DEFAULT_PREFERRED_MAX_RESULT_COUNT = 10;

    /**
     * Query parameter name the provider reads as a row limit.
     */
    private static final String LIMIT_PARAM_KEY = "limit";

    /**
     * The number of addressHistory suggestions that will be requested at one moment.
     * The returned results might be different from suggestions size as duplications may be removed.
     */
    private static final String SUGGESTIONS_LIST_SIZE = "5";

    /**
     * Written into each history where clause as account_id = value; -1 makes the filter skip
     * history entirely.
     */
    private long mAccountId;
    private final ContentResolver mContentResolver;
    private final int mPreferredMaxResultCount;

    public MotorolaBaseRecipientAdapter(Context context) {
        this(context, DEFAULT_PREFERRED_MAX_RESULT_COUNT);
    }

    public MotorolaBaseRecipientAdapter(Context context, int preferredMaxResultCount) {
        super(context, preferredMaxResultCount);
        mContentResolver = context.getContentResolver();
        mPreferredMaxResultCount = preferredMaxResultCount;
    }

    @Override
    public void setAccountId(long accountId) {
        mAccountId = accountId;
    }

    @Override
    public Filter getFilter() {
        return new SuggestionsFilter();
    }

    /**
     * Puts the typed text in the URI path, limits rows to mPreferredMaxResultCount, and sorts by
     * To count, then cc/bcc count, then received count, then recency.
     */
    private Cursor queryAddressHistory(CharSequence constraint) {
        final Uri baseUri = AddressHistoryQuery.URI.buildUpon()
                .appendPath(constraint.toString()).appendQueryParameter(LIMIT_PARAM_KEY,
                        String.valueOf(mPreferredMaxResultCount)).build();
        final StringBuilder ordering = new StringBuilder();
        ordering.append("emails_sent_to").append(" DESC, ")
        .append("emails_sent_cc_bcc").append(" DESC, ")
        .append("emails_received").append(" DESC,")
        .append("last_modified").append(" DESC");
        final StringBuilder where = new StringBuilder();
        where.append("account_id")
                .append(" = ")
                .append(mAccountId);

        return mContentResolver.query(baseUri, AddressHistoryQuery.PROJECTION, where.toString(), null, ordering.toString());
    }

    /**
     * For each history row, the address in column 1 is looked up in contacts. A match is added as
     * a contact entry, and its thumbnail is prefetched. Otherwise a history-only entry is added.
     * The caller closes addHistCursor.
     */
    private void createAddressHistoryEntries(Cursor addHistCursor,
            LinkedHashMap<Long, List<RecipientEntry>> entryMap, List<RecipientEntry> nonAggregatedEntries, Set<String> existingDestinations,
            boolean photoLookup) {
        while (addHistCursor.moveToNext()) {
            final Cursor matchCursor = matchEmailWithContacts(addHistCursor.getString(1));
            if (matchCursor != null && matchCursor.moveToFirst()) {
                final TemporaryEntry tmpEntry = constructTemporaryEntryFromCursor(matchCursor);
                if (tmpEntry.thumbnailUriString != null) {
                    cachePhoto(Uri.parse(tmpEntry.thumbnailUriString));
                }
                putOneEntry(tmpEntry, photoLookup, entryMap, nonAggregatedEntries, existingDestinations);
            } else {
                putOneAddressHistoryEntry(constructTemporaryEntryFromAddressHistoryCursor(addHistCursor),
                        entryMap, nonAggregatedEntries, existingDestinations);
            }
            // The per-row contact cursor is closed on every pass, whether or not it matched.
            if (matchCursor != null) {
                matchCursor.close();
            }
        }
    }

    /**
     * Loads the photo blob from column 0 on a serial background task only when the cache has no
     * bytes for that URI.
     */
    private void cachePhoto(Uri photoUri) {
        final byte[] photoBytes = getPhotoFromCache(photoUri);
        if (photoBytes == null) {
            new EmailAsyncTask<Void, Void, Void>(null) {
                @Override
                protected Void doInBackground(Void... params) {
                    // The cursor is closed in finally even if reading the blob throws.
                    final Cursor photoCursor = mContentResolver.query(photoUri, PhotoQuery.PROJECTION, null, null, null);
                    if (photoCursor != null) {
                        try {
                            if (photoCursor.moveToFirst()) {
                                byte[] photoBytes = photoCursor.getBlob(0);
                                putPhotoInCache(photoUri, photoBytes);
                            }
                        } finally {
                            photoCursor.close();
                        }
                    }

                    return null;
                }
            }.executeSerial();
        }
    }

    /**
     * {@inheritDoc} Specify a default avatar image for contactless addresses that are 
     * neither from the local contacts lookup nor from the directory server.
     */
    @Override
    protected void setDefaultResourceForEntry(ImageView photoImageView, RecipientEntry entry) {
        // Example: a history-only entry (-3) hides the image, a contact id of 0 gets the GAL
        // default, and any other id gets the default contact photo.
        if (entry.getContactId() == -3L) {
            photoImageView.setVisibility(View.INVISIBLE);
        } else if (entry.getContactId() == 0L) {
            photoImageView.setImageResource(getDefaultResourceForGal());
        } else {
            photoImageView.setImageResource(getDefaultPhotoResource());
        }
    }

    /**
     * Subclasses supply the drawable resource for entries with contact id 0.
     */
    protected abstract int getDefaultResourceForGal();

    private TemporaryEntry constructTemporaryEntryFromAddressHistoryCursor(Cursor cursor) {
        // Contact id -3 marks the entry as coming only from address history;
        // setDefaultResourceForEntry and the view's shouldDrawPhotoOnChip both check for it.
        return new TemporaryEntry(cursor.getString(0) /* name */, cursor.getString(1) /* address */,
                0 /* destinationType */, null /* label */, -3L /* contactId */,
                0L /* dataId */, null/* thumbnailUriString */);
    }

    private void putOneAddressHistoryEntry(TemporaryEntry tempEntry,
            LinkedHashMap<Long, List<RecipientEntry>> entryMap, List<RecipientEntry> nonAggregatedEntries, Set<String> existingDestinations) {
        // An address already in existingDestinations is skipped, so the first row seen for a
        // destination wins.
        if (!existingDestinations.contains(tempEntry.destination)) {
            existingDestinations.add(tempEntry.destination);
            // We already know that there's no other entry with the same destination.
            nonAggregatedEntries.add(RecipientEntry.constructTopLevelEntry(
                    tempEntry.displayName, tempEntry.destination, tempEntry.destinationType, tempEntry.destinationLabel,
                    tempEntry.contactId, tempEntry.dataId, tempEntry.thumbnailUriString));
        }
    }

    /**
     * Fetches at most five history rows for the account, with no text constraint, leaving out
     * addresses already entered; sortOnCcBcc puts the cc/bcc count ahead of the To count.
     */
    private Cursor querySuggestions(Rfc822Token[] tokens, boolean sortOnCcBcc) {
        final Uri baseUri = AddressHistoryQuery.URI.buildUpon()
                .appendQueryParameter(LIMIT_PARAM_KEY, SUGGESTIONS_LIST_SIZE).build();
        final ArrayList<String> excludedAddresses = new ArrayList<String>();
        final String ordering;

        if (sortOnCcBcc) {
            ordering = "emails_sent_cc_bcc" + " DESC,"
                    + "emails_sent_to" + " DESC,"
                    + "emails_received" + " DESC,"
                    + "last_modified" + " DESC";
        } else {
            ordering = "emails_sent_to" + " DESC,"
                    + "emails_sent_cc_bcc" + " DESC,"
                    + "emails_received" + " DESC,"
                    + "last_modified" + " DESC";
        }

        if (tokens != null && tokens.length > 0) {
            for (int i = 0; i < tokens.length; ++i) {
                final String address = tokens[i].getAddress();
                if (Address.isAllValid(address)) {
                    excludedAddresses.add(address);
                }
            }
        }

        final StringBuilder where = new StringBuilder();
        where.append("account_id")
                .append(" = ")
                .append(mAccountId);

        if (excludedAddresses.size() > 0) {
            where.append(" AND ");
            where.append("email");
            where.append(" NOT IN ( ");
            // Adds one placeholder per address. For two addresses the clause becomes "email NOT IN
            // ( ? , ? )", and the addresses are bound as selection arguments rather than pasted
            // into the SQL.
            for (int i = 0; i < excludedAddresses.size(); i++) {
                where.append("? ");
                if (i < (excludedAddresses.size() - 1)) {
                    where.append(", ");
                }
            }
            where.append(")");
        }

        // Null when nothing is excluded, which matches a where clause with no placeholders.
        final String[] selectionArgs = excludedAddresses.isEmpty() ? null
                : excludedAddresses.toArray(new String[excludedAddresses.size()]);

        return mContentResolver.query(baseUri, AddressHistoryQuery.PROJECTION, where.toString(),
                selectionArgs, ordering);

    }

    /**
     * Carries the maps built on the worker thread to publishSuggestions on the UI thread.
     */
    public static class SuggestionsResult {
        public final LinkedHashMap<Long, List<RecipientEntry>> entryMap;
        public final List<RecipientEntry> nonAggregatedEntries;
        public final Set<String> existingDestinations;

        public SuggestionsResult(LinkedHashMap<Long, List<RecipientEntry>> entryMap,
                List<RecipientEntry> nonAggregatedEntries, Set<String> existingDestinations) {
            this.entryMap = entryMap;
            this.nonAggregatedEntries = nonAggregatedEntries;
            this.existingDestinations = existingDestinations;
        }
    }

    /**
     * Returns null when the provider gives no cursor; otherwise it builds the entries without a
     * photo lookup and closes the cursor.
     */
    public SuggestionsResult getSuggestions(Rfc822Token[] tokens, boolean reverse) {

        final Cursor addHistCursor = querySuggestions(tokens, reverse);

        final SuggestionsResult result;

        if (addHistCursor == null) {
            result = null;
        } else {
            final LinkedHashMap<Long, List<RecipientEntry>> entryMap =
                    new LinkedHashMap<Long, List<RecipientEntry>>();
            final List<RecipientEntry> nonAggregatedEntries = new ArrayList<RecipientEntry>();
            final Set<String> existingDestinations = new HashSet<String>();
            createAddressHistoryEntries(addHistCursor, entryMap, nonAggregatedEntries, existingDestinations, false);
            addHistCursor.close();
            result = new SuggestionsResult(entryMap, nonAggregatedEntries, existingDestinations);
        }

        return result;
    }

    /**
     * Dereferences result at once, so callers must not pass null, which onSuccess in the view
     * guards against.
     */
    public void publishSuggestions(SuggestionsResult result) {
        final LinkedHashMap<Long, List<RecipientEntry>> entryMap = result.entryMap;
        final List<RecipientEntry> nonAggregatedEntries = result.nonAggregatedEntries;
        final Set<String> existingDestinations = result.existingDestinations;
        final List<RecipientEntry> entries = constructEntryList(false, entryMap, nonAggregatedEntries, existingDestinations);
        setEntryParameters(entries, entryMap, nonAggregatedEntries, existingDestinations);
    }

    /**
     * A filter that combines matching contacts with the account's address history,
     * and queries the other directories only if there are still free result slots.
     */
    private class SuggestionsFilter extends DefaultFilter {

        /**
         * Contacts are queried first, then address history, then other directories. Each later
         * source is used only while distinct destinations remain below mPreferredMaxResultCount.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final FilterResults results = new FilterResults();
            Cursor entryCursor = null;
            Cursor directoryCursor = null;
            Cursor addHistCursor = null;
            // Empty input returns results with count 0 and no values.
            if (!TextUtils.isEmpty(constraint)) {
                try {
                    entryCursor = doQuery(constraint, mPreferredMaxResultCount, null /* directoryId */);
                    if (entryCursor != null) {
                        final LinkedHashMap<Long, List<RecipientEntry>> entryMap =
                                new LinkedHashMap<Long, List<RecipientEntry>>();
                        final List<RecipientEntry> nonAggregatedEntries = new ArrayList<RecipientEntry>();
                        final Set<String> existingDestinations = new HashSet<String>();
                        while (entryCursor.moveToNext()) {
                            TemporaryEntry tempEntry = constructTemporaryEntryFromCursor(entryCursor);
                            putOneEntry(tempEntry, true, entryMap, nonAggregatedEntries, existingDestinations);
                        }

                        // Example: with a limit of 10 and 7 distinct contact addresses, 3 slots
                        // remain, so history is queried.
                        int remainingSlots = mPreferredMaxResultCount - existingDestinations.size();
                        if (remainingSlots > 0) {
                            if (!TextUtils.isEmpty(constraint) && mAccountId != -1L) {
                                addHistCursor = queryAddressHistory(constraint);
                                if (addHistCursor != null) {
                                    createAddressHistoryEntries(addHistCursor, entryMap, nonAggregatedEntries, existingDestinations, true);
                                }
                            }
                        }

                        // Recomputed after history has been added; if it is still positive, other
                        // directories are listed.
                        remainingSlots = mPreferredMaxResultCount - existingDestinations.size();

                        final List<RecipientEntry> existingEntries = constructEntryList(false, entryMap, nonAggregatedEntries, existingDestinations);

                        final List<DirectorySearchParams> paramsList;
                        if (remainingSlots > 0) {
                            directoryCursor = mContentResolver.query(DirectoryListQuery.URI,
                                    DirectoryListQuery.PROJECTION, null, null, null);
                            paramsList = setupOtherDirectories(directoryCursor);
                        } else {
                            // no slots
                            paramsList = null;
                        }
                        results.values = new DefaultFilterResult(existingEntries, entryMap, nonAggregatedEntries, existingDestinations, paramsList);
                        // The whole result travels as one object, so the count is 1 whenever
                        // contacts were queried.
                        results.count = 1;
                    }
                } finally {
                    // All three cursors are closed here even if a query throws partway through.
                    if (entryCursor != null) {
                        entryCursor.close();
                    }
                    if (directoryCursor != null) {
                        directoryCursor.close();
                    }
                    if (addHistCursor != null) {
                        addHistCursor.close();
                    }
                }
            }
            return results;
        }
    }

    private static class AddressHistoryQuery {
        public static final Uri URI = Uri.withAppendedPath(EmailContent.CONTENT_URI,
                "motorola_address_history");

        /**
         * Column order sets the indexes read elsewhere: name is 0 and email is 1, matching NAME
         * and ADDRESS.
         */
        public static final String[] PROJECTION = { "name",
            "email"
        };

        public static final int NAME = 0;
        public static final int ADDRESS = 1;
    }
}
