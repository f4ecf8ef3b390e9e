/*
 * Holds one user's account on an endpoint, with its ids, credentials and names, on top of the
 * provider data inherited from MasterEndpoint, and can be passed between processes as a Parcel.
 */
package com.motorola.hux.sncclient.protocol;

import android.os.Parcel;
import android.os.Parcelable;

public class UserEndpoint extends MasterEndpoint implements Parcelable {

	public String mUserEndpointId;
	public String mPassword;
	public String mAccountName;
	public String mDisplayName;
	public String mEmailAddress;

	/**
	 * mEmailAddress stays null here, while the other four strings start empty.
	 */
	public UserEndpoint() {
		mUserEndpointId = "";
		mPassword = "";
		mAccountName = "";
		mDisplayName = "";
	}

	public static final Parcelable.Creator<UserEndpoint> CREATOR = new Creator<UserEndpoint>() {

		@Override
		public UserEndpoint createFromParcel(Parcel source) {
			return new UserEndpoint(source);
		}

		@Override
		public UserEndpoint[] newArray(int size) {
			return new UserEndpoint[size];
		}
	};

	/**
	 * Fields are read in exactly the order writeToParcel writes them, superclass fields first;
	 * changing one side alone misaligns every later field.
	 */
	private UserEndpoint(Parcel source) {
		super(source);
		mUserEndpointId = source.readString();
		mEmailAddress = source.readString();
		mPassword = source.readString();
		mAccountName = source.readString();
		mDisplayName = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mUserEndpointId);
		dest.writeString(mEmailAddress);
		dest.writeString(mPassword);
		dest.writeString(mAccountName);
		dest.writeString(mDisplayName);
	}
	/**
	 * The output leaves out mPassword, mAccountName and mDisplayName.
	 */
	@Override
	public String toString() {
		return "UserEndpoint [mUserEndpointId=" + mUserEndpointId
				+ ", mEmailAddress=" + mEmailAddress + ", mProvider="
				+ mProvider + ", mProviderDisplayName=" + mProviderDisplayName
				+ ", mProviderId=" + mProviderId + ", mServiceInfo="
				+ mServiceInfo + "]";
	}
	
}
