/*
 * Adds a token and its expiry text to the shared reply base. writeToParcel writes the base, then
 * the token, then the expiry, and the Parcel constructor reads them in the same order, so the
 * three steps must change together.
 */
package com.motorola.hux.sncclient.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reply to the token and refresh-token requests.
 */
public class TokenInfo extends SncResponse implements Parcelable {
    public String mToken;
    /** MM/dd/yyyy, GMT. */
    public String mExpiryDate;

    public TokenInfo() {
    }

    private TokenInfo(Parcel in) {
        super(in);
        // The token comes before the expiry, matching writeToParcel.
        mToken = in.readString();
        mExpiryDate = in.readString();
    }

    public static final Creator<TokenInfo> CREATOR = new Creator<TokenInfo>() {
        @Override
        public TokenInfo createFromParcel(Parcel in) {
            return new TokenInfo(in);
        }

        @Override
        public TokenInfo[] newArray(int size) {
            return new TokenInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mToken);
        dest.writeString(mExpiryDate);
    }
}
