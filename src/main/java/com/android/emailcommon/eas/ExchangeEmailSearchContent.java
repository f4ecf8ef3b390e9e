/*
 * Holds one mail search request (query text, date bounds, requested result range and two flags)
 * plus the result range and total count, and carries them between processes as a Parcelable.
 * writeToParcel and readFromParcel must handle the same fields in the same order, and CREATOR
 * rebuilds an instance through the private Parcel constructor. checkValidate only checks that a
 * query is present.
 */
package com.android.emailcommon.eas;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public final class ExchangeEmailSearchContent implements Parcelable {
    public String mQuery;
    public long mStartDate;
    public long mEndDate;
    public int mStartRange;
    public int mEndRange;
    public boolean mDeepTraversal;
    public boolean mRemoveLastResultsBeforeSearch;
    
    public int mResultStartRange;
    public int mResultEndRange;
    public int mResultTotalCount;
    
    public ExchangeEmailSearchContent() {
        // The dates start at -1, the request range at 0 to 99, and the result fields at zero until
        // they are filled in.
        mStartDate = -1;
        mEndDate = -1;
        
        mStartRange = 0;
        mEndRange = 99;
        
        mDeepTraversal = false;
        mRemoveLastResultsBeforeSearch = true;
        
        mResultStartRange = 0;
        mResultEndRange = 0;
        mResultTotalCount = 0;
    }
    
    @Override
    public int describeContents() {
        // Returns 0 because every field is a primitive or a String, so none holds a file
        // descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mQuery);
        
        dest.writeLong(mStartDate);
        dest.writeLong(mEndDate);
        
        dest.writeInt(mStartRange);
        dest.writeInt(mEndRange);
        
        // Each boolean is written as one byte, 1 for true and 0 for false.
        dest.writeByte(mDeepTraversal ? (byte) 1: 0);
        dest.writeByte(mRemoveLastResultsBeforeSearch ? (byte) 1 : 0);
        
        dest.writeInt(mResultStartRange);
        dest.writeInt(mResultEndRange);
        dest.writeInt(mResultTotalCount);
    }
    
    private ExchangeEmailSearchContent(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads must follow the order used in writeToParcel exactly, because moving one read misaligns
     * every value after it.
     */
    private void readFromParcel(Parcel in) {
        mQuery = in.readString();
        
        mStartDate = in.readLong();
        mEndDate = in.readLong();
        
        mStartRange = in.readInt();
        mEndRange = in.readInt();
        
        // Only a byte equal to 1 reads as true.
        mDeepTraversal = (in.readByte() == (byte) 1);
        mRemoveLastResultsBeforeSearch = (in.readByte() == (byte) 1);
        
        mResultStartRange = in.readInt();
        mResultEndRange = in.readInt();
        mResultTotalCount = in.readInt();
    }
    
    public static final Parcelable.Creator<ExchangeEmailSearchContent> CREATOR
    = new Parcelable.Creator<ExchangeEmailSearchContent>() {
        public ExchangeEmailSearchContent createFromParcel(Parcel in) {
            return new ExchangeEmailSearchContent(in);
        }

        public ExchangeEmailSearchContent[] newArray(int size) {
            return new ExchangeEmailSearchContent[size];
        }
    };

    public boolean checkValidate() {
        // A null or empty query fails the check.
        return !TextUtils.isEmpty(mQuery);
    }
    
}
