/*
 * Adds no fields to the reply base, so parceling is done entirely by the base. It inherits
 * writeToParcel, and the Parcel constructor reached through CREATOR only calls super(in).
 */
package com.motorola.hux.sncclient.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reply to syncAll; only its error state is read.
 */
public class SyncResponse extends SncResponse implements Parcelable {

    public SyncResponse() {
    }

    private SyncResponse(Parcel in) {
        super(in);
    }

    public static final Creator<SyncResponse> CREATOR = new Creator<SyncResponse>() {
        @Override
        public SyncResponse createFromParcel(Parcel in) {
            return new SyncResponse(in);
        }

        @Override
        public SyncResponse[] newArray(int size) {
            return new SyncResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
