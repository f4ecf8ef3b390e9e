/*
 * Adds the PIN text to the shared reply base and parcels it after the base's own fields.
 * writeToParcel calls the base first and then writes mPin. The Parcel constructor reads through
 * super(in) first and then mPin, keeping the same order.
 */
package com.motorola.hux.sncclient.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reply to the PIN request; mPin holds the encryptedPin text.
 */
public class PinInfo extends SncResponse implements Parcelable {
    public String mPin;

    public PinInfo() {
    }

    private PinInfo(Parcel in) {
        super(in);
        mPin = in.readString();
    }

    public static final Creator<PinInfo> CREATOR = new Creator<PinInfo>() {
        @Override
        public PinInfo createFromParcel(Parcel in) {
            return new PinInfo(in);
        }

        @Override
        public PinInfo[] newArray(int size) {
            return new PinInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mPin);
    }
}
