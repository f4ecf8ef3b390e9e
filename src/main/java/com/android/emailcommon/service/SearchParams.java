/*
 * Packs a mailbox search request into an Android Parcel and rebuilds it; writeToParcel and CREATOR
 * use the same field order, so both must change together.
 */
package com.android.emailcommon.service;

import android.os.Parcel;
import android.os.Parcelable;

/** A search of a mailbox: the text, and the window of results wanted. */
public class SearchParams implements Parcelable {
    private static final int DEFAULT_LIMIT = 10;

    public long mMailboxId;
    public boolean mIncludeChildren = true;
    public String mFilter;
    /**
     * Ten results per request unless overridden; mOffset starts at zero, so a new search begins at
     * the first result.
     */
    public int mLimit = DEFAULT_LIMIT;
    public int mOffset;

    public SearchParams(long mailboxId, String filter) {
        mMailboxId = mailboxId;
        mFilter = filter;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mMailboxId);
        // The flag travels as 1 or 0; on reading, any nonzero int becomes true.
        dest.writeInt(mIncludeChildren ? 1 : 0);
        dest.writeString(mFilter);
        dest.writeInt(mLimit);
        dest.writeInt(mOffset);
    }

    public static final Parcelable.Creator<SearchParams> CREATOR =
            new Parcelable.Creator<SearchParams>() {
        public SearchParams createFromParcel(Parcel in) {
            // The filter is null here and filled in next, since the fields must be read back in
            // the order they were written.
            SearchParams p = new SearchParams(in.readLong(), null);
            p.mIncludeChildren = in.readInt() != 0;
            p.mFilter = in.readString();
            p.mLimit = in.readInt();
            p.mOffset = in.readInt();
            return p;
        }

        public SearchParams[] newArray(int size) {
            return new SearchParams[size];
        }
    };
}
