package com.motorola.hux.sncclient.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base class for SNC server responses, carrying an error code, an error
 * message and an error flag. Derived classes are Parcelable so they can be
 * passed around directly.
 */
public abstract class SncResponse implements Parcelable{

    public SncResponse() {
    }

    /**
     * Reads code, message, then flag, the same order writeToParcel uses.
     */
    protected SncResponse(Parcel in) {
        mErrorCode = in.readInt();
        mErrorMessage = in.readString();
        // Any nonzero int reads as true; writeToParcel writes only 0 or 1.
        mIsError = (in.readInt() == 0) ? false : true;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mErrorCode);
        dest.writeString(mErrorMessage);
        dest.writeInt(mIsError ? 1 : 0);
    }

    public int mErrorCode;

    public String mErrorMessage;

    public boolean mIsError;
}
