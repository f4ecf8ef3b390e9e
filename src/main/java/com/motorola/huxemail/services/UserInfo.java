package com.motorola.huxemail.services;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the user details handed to the mail engine. It holds nothing itself; subclasses write
 * their own fields after calling writeToParcel here.
 */
public class UserInfo implements Parcelable {

    public UserInfo() {
    }

    public UserInfo(Parcel source) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
