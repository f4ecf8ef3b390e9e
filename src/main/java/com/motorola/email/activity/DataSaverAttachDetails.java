/*
 * Carries one attachment's id, size, account id and action code between components as a
 * Parcelable. The Parcel constructor reads the fields in the same order writeToParcel writes them.
 * splitList flattens a list of these into four parallel lists.
 */
package com.motorola.email.activity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DataSaverAttachDetails implements Parcelable {
    private long mId;
    private long mSize;
    private long mAccountId;
    private int mAction;

    public static final Parcelable.Creator<DataSaverAttachDetails> CREATOR
        = new Parcelable.Creator<DataSaverAttachDetails>() {
        public DataSaverAttachDetails createFromParcel(Parcel in) {
            return new DataSaverAttachDetails(in);
        }

        public DataSaverAttachDetails[] newArray(int size) {
            return new DataSaverAttachDetails[size];
        }
    };

    public DataSaverAttachDetails() {
    }

    public DataSaverAttachDetails(long id, long size, long accountId, int action) {
        mId = id;
        mSize = size;
        mAccountId = accountId;
        mAction = action;
    }

    /**
     * The read order must match writeToParcel exactly (three longs, then an int), or the fields
     * come back shifted.
     */
    public DataSaverAttachDetails(Parcel in) {
        mId = in.readLong();
        mSize = in.readLong();
        mAccountId = in.readLong();
        mAction = in.readInt();
    }

    public long getId() {
        return mId;
    }

    public int getAction() {
        return mAction;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setSize(long size) {
        mSize = size;
    }

    public void setAccountId(long accountId) {
        mAccountId = accountId;
    }

    public void setAction(int action) {
        mAction = action;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeLong(mSize);
        dest.writeLong(mAccountId);
        dest.writeInt(mAction);
    }

    /**
     * Appends to the output lists without clearing them, so index i matches across all four lists
     * only if they start equally long. For example, {1,100,7,0} and {2,200,7,1} give ids [1,2],
     * sizes [100,200], accounts [7,7] and actions [0,1].
     */
    public static void splitList(ArrayList<DataSaverAttachDetails> attachmentDetailsList,
            ArrayList<Long> attachmentIdList, ArrayList<Long> attachmentSizeList,
            ArrayList<Long> attachmentAccountList, ArrayList<Integer> attachmentActionList) {
        for (DataSaverAttachDetails attachDetails : attachmentDetailsList) {
            attachmentIdList.add(attachDetails.mId);
            attachmentSizeList.add(attachDetails.mSize);
            attachmentAccountList.add(attachDetails.mAccountId);
            attachmentActionList.add(attachDetails.mAction);
        }
    }
}
