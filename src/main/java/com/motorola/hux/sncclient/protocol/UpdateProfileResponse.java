/*
 * Adds the success text of a profile update or profile delete reply to the shared reply base. It
 * parcels that text after the base fields, and the write and read sides use the same order.
 */
package com.motorola.hux.sncclient.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reply to the profile update and the Exchange profile delete.
 */
public class UpdateProfileResponse extends SncResponse implements Parcelable {
    /** The success attribute of ns2:sncUpdateProfileResponse, as sent. */
    public String mSuccess;

    public UpdateProfileResponse() {
    }

    private UpdateProfileResponse(Parcel in) {
        super(in);
        // Read after the base fields, in the position where writeToParcel put it.
        mSuccess = in.readString();
    }

    public static final Creator<UpdateProfileResponse> CREATOR = new Creator<UpdateProfileResponse>() {
        @Override
        public UpdateProfileResponse createFromParcel(Parcel in) {
            return new UpdateProfileResponse(in);
        }

        @Override
        public UpdateProfileResponse[] newArray(int size) {
            return new UpdateProfileResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base's own fields, so the Parcel constructor's super(in) consumes
        // those first.
        dest.writeString(mSuccess);
    }
}
