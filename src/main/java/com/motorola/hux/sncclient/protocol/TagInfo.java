/*
 * Holds the id, name and user endpoint id of one tag. It parcels these three strings in that
 * order: writeToParcel writes them and the private constructor reads them. TagList writes and
 * reads these objects as a typed list.
 */
package com.motorola.hux.sncclient.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sncTag element of the tags reply.
 */
public class TagInfo implements Parcelable {
    public String mTagId;
    public String mTagName;
    /**
     * Written and read last, after the tag id and name.
     */
    public String mUserEndpointId;

    public TagInfo() {
    }

    private TagInfo(Parcel in) {
        mTagId = in.readString();
        mTagName = in.readString();
        mUserEndpointId = in.readString();
    }

    public static final Creator<TagInfo> CREATOR = new Creator<TagInfo>() {
        @Override
        public TagInfo createFromParcel(Parcel in) {
            return new TagInfo(in);
        }

        @Override
        public TagInfo[] newArray(int size) {
            return new TagInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTagId);
        dest.writeString(mTagName);
        dest.writeString(mUserEndpointId);
    }
}
