/*
 * Holds the tags of one reply on top of the shared reply base. Parceling writes the base fields
 * first and then the tags as a typed list of TagInfo. The Parcel constructor reads them in that
 * order into the list that the field initializer has already created, so both constructors start
 * with a non-null list.
 */
package com.motorola.hux.sncclient.protocol;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply to the tags request: the sncTag elements in document order.
 */
public class TagList extends SncResponse implements Parcelable {
    public List<TagInfo> mTagList = new ArrayList<TagInfo>();

    public TagList() {
    }

    private TagList(Parcel in) {
        super(in);
        // Relies on TagInfo.CREATOR to rebuild each element in the order it was written.
        in.readTypedList(mTagList, TagInfo.CREATOR);
    }

    public static final Creator<TagList> CREATOR = new Creator<TagList>() {
        @Override
        public TagList createFromParcel(Parcel in) {
            return new TagList(in);
        }

        @Override
        public TagList[] newArray(int size) {
            return new TagList[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(mTagList);
    }
}
