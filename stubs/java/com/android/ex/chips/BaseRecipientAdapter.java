/*
 * Suggests contacts whose e-mail matches the typed text: DefaultFilter runs doQuery, groups the
 * rows by contact through putOneEntry, caps them with constructEntryList and hands the list to
 * setEntryParameters, and getView draws from that list with photos taken only from the cache.
 */
package com.android.ex.chips;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the chips library's suggestion adapter (the served chips library keeps these hooks
 * private or lacks them): contacts whose e-mail matches what is typed, aggregated per contact,
 * with a photo cache and the directory list, and the protected hooks the app's adapter overrides.
 */
public abstract class BaseRecipientAdapter extends BaseAdapter implements Filterable {

    protected static class EmailQuery {
        public static final String[] PROJECTION = { Email.DISPLAY_NAME, Email.ADDRESS, Email.TYPE,
                Email.LABEL, Email.CONTACT_ID, Email._ID, Email.PHOTO_THUMBNAIL_URI };
    }

    protected static class PhotoQuery {
        public static final String[] PROJECTION = { ContactsContract.CommonDataKinds.Photo.PHOTO };
    }

    protected static class DirectoryListQuery {
        public static final Uri URI = ContactsContract.Directory.CONTENT_URI;
        public static final String[] PROJECTION = { ContactsContract.Directory._ID,
                ContactsContract.Directory.ACCOUNT_NAME, ContactsContract.Directory.ACCOUNT_TYPE,
                ContactsContract.Directory.DISPLAY_NAME };
    }

    protected static class DirectorySearchParams {
        public long directoryId;
        public String accountName;
        public String accountType;
        public String displayName;
    }

    protected static class TemporaryEntry {
        public final String displayName;
        public final String destination;
        public final int destinationType;
        public final String destinationLabel;
        public final long contactId;
        public final long dataId;
        public final String thumbnailUriString;

        public TemporaryEntry(String displayName, String destination, int destinationType,
                String destinationLabel, long contactId, long dataId, String thumbnailUriString) {
            this.displayName = displayName;
            this.destination = destination;
            this.destinationType = destinationType;
            this.destinationLabel = destinationLabel;
            this.contactId = contactId;
            this.dataId = dataId;
            this.thumbnailUriString = thumbnailUriString;
        }
    }

    protected static class DefaultFilterResult {
        public final List<RecipientEntry> entries;
        public final LinkedHashMap<Long, List<RecipientEntry>> entryMap;
        public final List<RecipientEntry> nonAggregatedEntries;
        public final Set<String> existingDestinations;
        public final List<DirectorySearchParams> paramsList;

        public DefaultFilterResult(List<RecipientEntry> entries,
                LinkedHashMap<Long, List<RecipientEntry>> entryMap,
                List<RecipientEntry> nonAggregatedEntries, Set<String> existingDestinations,
                List<DirectorySearchParams> paramsList) {
            this.entries = entries;
            this.entryMap = entryMap;
            this.nonAggregatedEntries = nonAggregatedEntries;
            this.existingDestinations = existingDestinations;
            this.paramsList = paramsList;
        }
    }

    /** Contacts whose address or name starts with the typed text. */
    protected class DefaultFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final FilterResults results = new FilterResults();
            if (TextUtils.isEmpty(constraint)) {
                return results;
            }
            final LinkedHashMap<Long, List<RecipientEntry>> entryMap = new LinkedHashMap<>();
            final List<RecipientEntry> nonAggregated = new ArrayList<>();
            final Set<String> existing = new java.util.HashSet<>();
            Cursor c = doQuery(constraint, mPreferredMaxResultCount, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        putOneEntry(constructTemporaryEntryFromCursor(c), true, entryMap,
                                nonAggregated, existing);
                    }
                } finally {
                    c.close();
                }
            }
            // paramsList is always null and no directory is searched here, whereas the library's
            // filter also lists the device's directories and searches them when local results run
            // short.
            results.values = new DefaultFilterResult(
                    constructEntryList(false, entryMap, nonAggregated, existing), entryMap,
                    nonAggregated, existing, null);
            results.count = 1;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results.values != null) {
                DefaultFilterResult r = (DefaultFilterResult) results.values;
                setEntryParameters(r.entries, r.entryMap, r.nonAggregatedEntries,
                        r.existingDestinations);
            } else {
                setEntryParameters(new ArrayList<RecipientEntry>(), null, null, null);
            }
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            final RecipientEntry entry = (RecipientEntry) resultValue;
            return new Rfc822Token(entry.getDisplayName(), entry.getDestination(), null).toString();
        }
    }

    private final Context mContext;
    private final ContentResolver mContentResolver;
    private final int mPreferredMaxResultCount;
    private final Map<Uri, byte[]> mPhotoCache = new HashMap<>();
    private List<RecipientEntry> mEntries = new ArrayList<>();
    private Account mAccount;

    public BaseRecipientAdapter(Context context, int preferredMaxResultCount) {
        mContext = context;
        mContentResolver = context.getContentResolver();
        mPreferredMaxResultCount = preferredMaxResultCount;
    }

    public void setAccount(Account account) {
        mAccount = account;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public Filter getFilter() {
        return new DefaultFilter();
    }

    protected Cursor doQuery(CharSequence constraint, int limit, Long directoryId) {
        final Uri.Builder builder = Email.CONTENT_FILTER_URI.buildUpon()
                .appendPath(constraint.toString())
                .appendQueryParameter(ContactsContract.LIMIT_PARAM_KEY, String.valueOf(limit));
        if (directoryId != null) {
            builder.appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY,
                    String.valueOf(directoryId));
        }
        return mContentResolver.query(builder.build(), EmailQuery.PROJECTION, null, null, null);
    }

    /** The contact rows that have exactly this address. */
    protected Cursor matchEmailWithContacts(String address) {
        return mContentResolver.query(Email.CONTENT_URI, EmailQuery.PROJECTION,
                Email.ADDRESS + "=?", new String[] { address }, null);
    }

    protected TemporaryEntry constructTemporaryEntryFromCursor(Cursor cursor) {
        return new TemporaryEntry(cursor.getString(0), cursor.getString(1), cursor.getInt(2),
                cursor.getString(3), cursor.getLong(4), cursor.getLong(5), cursor.getString(6));
    }

    /**
     * The non-default directories of the device, to be searched when slots remain; those of the
     * account set with setAccount come first.
     */
    protected List<DirectorySearchParams> setupOtherDirectories(Cursor directoryCursor) {
        final List<DirectorySearchParams> list = new ArrayList<>();
        if (directoryCursor == null) {
            return list;
        }
        while (directoryCursor.moveToNext()) {
            long id = directoryCursor.getLong(0);
            if (id == ContactsContract.Directory.DEFAULT
                    || id == ContactsContract.Directory.LOCAL_INVISIBLE) {
                continue;
            }
            DirectorySearchParams p = new DirectorySearchParams();
            p.directoryId = id;
            p.accountName = directoryCursor.getString(1);
            p.accountType = directoryCursor.getString(2);
            p.displayName = directoryCursor.getString(3);
            if (mAccount != null && mAccount.name.equals(p.accountName)
                    && mAccount.type.equals(p.accountType)) {
                list.add(0, p);
            } else {
                list.add(p);
            }
        }
        return list;
    }

    /**
     * Adds an entry unless its destination is already there: the first destination of a contact
     * is a top-level entry, more of the same contact go under it when aggregating.
     */
    protected static void putOneEntry(TemporaryEntry entry, boolean isAggregatedEntry,
            LinkedHashMap<Long, List<RecipientEntry>> entryMap,
            List<RecipientEntry> nonAggregatedEntries, Set<String> existingDestinations) {
        if (existingDestinations.contains(entry.destination)) {
            return;
        }
        existingDestinations.add(entry.destination);
        final RecipientEntry r = RecipientEntry.constructTopLevelEntry(entry.displayName,
                entry.destination, entry.destinationType, entry.destinationLabel,
                entry.contactId, entry.dataId, entry.thumbnailUriString);
        if (!isAggregatedEntry) {
            nonAggregatedEntries.add(r);
        } else {
            List<RecipientEntry> l = entryMap.get(entry.contactId);
            if (l == null) {
                entryMap.put(entry.contactId, l = new ArrayList<>());
            }
            l.add(r);
        }
    }

    protected List<RecipientEntry> constructEntryList(boolean showMessageIfDirectoryLoadingIsSlow,
            LinkedHashMap<Long, List<RecipientEntry>> entryMap,
            List<RecipientEntry> nonAggregatedEntries, Set<String> existingDestinations) {
        final List<RecipientEntry> entries = new ArrayList<>();
        int valid = 0;
        for (List<RecipientEntry> l : entryMap.values()) {
            for (RecipientEntry e : l) {
                entries.add(e);
                valid++;
            }
            if (valid > mPreferredMaxResultCount) {
                break;
            }
        }
        if (valid <= mPreferredMaxResultCount) {
            for (RecipientEntry e : nonAggregatedEntries) {
                if (valid++ > mPreferredMaxResultCount) {
                    break;
                }
                entries.add(e);
            }
        }
        return entries;
    }

    protected void setEntryParameters(List<RecipientEntry> entries,
            LinkedHashMap<Long, List<RecipientEntry>> entryMap,
            List<RecipientEntry> nonAggregatedEntries, Set<String> existingDestinations) {
        // The map, the non-aggregated list and the destination set are dropped in this stub; the
        // library keeps them so that later directory results can be merged in without duplicates.
        mEntries = entries;
        notifyDataSetChanged();
    }

    protected byte[] getPhotoFromCache(Uri photoUri) {
        synchronized (mPhotoCache) {
            return mPhotoCache.get(photoUri);
        }
    }

    protected void putPhotoInCache(Uri photoUri, byte[] photoBytes) {
        synchronized (mPhotoCache) {
            mPhotoCache.put(photoUri, photoBytes);
        }
    }

    protected int getDefaultPhotoResource() {
        // A platform drawable in this stub; the library returns its own contact picture resource.
        return android.R.drawable.ic_menu_myplaces;
    }

    protected void setDefaultResourceForEntry(ImageView photoImageView, RecipientEntry entry) {
        photoImageView.setImageResource(getDefaultPhotoResource());
    }

    @Override
    public int getCount() {
        return mEntries.size();
    }

    @Override
    public Object getItem(int position) {
        return mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final RecipientEntry entry = mEntries.get(position);
        // Rows here are a bare image and text view built in code; the library inflates its own
        // dropdown layouts.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(mContext);
            row.addView(new ImageView(mContext));
            row.addView(new TextView(mContext));
        }
        final ImageView photo = (ImageView) row.getChildAt(0);
        // A photo not yet in the cache is never fetched here, so the row shows the default image;
        // the library loads it in the background and fills the cache.
        final byte[] bytes = entry.getThumbnailUri() == null ? null
                : getPhotoFromCache(Uri.parse(entry.getThumbnailUri()));
        if (bytes != null) {
            photo.setImageBitmap(android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        } else {
            setDefaultResourceForEntry(photo, entry);
        }
        ((TextView) row.getChildAt(1)).setText(entry.toString());
        return row;
    }
}
