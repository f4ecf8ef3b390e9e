/*
 * Result of a user-endpoint request, holding the list of UserEndpoint objects plus the error state
 * inherited from SncResponse, and parcelable so it can be passed between processes.
 */
package com.motorola.hux.sncclient.protocol;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class UserEndpointSet extends SncResponse implements Parcelable {

	public ArrayList<UserEndpoint> mUserEndPoints = new ArrayList<UserEndpoint>();

	public UserEndpointSet() {
	}

	public static final Parcelable.Creator<UserEndpointSet> CREATOR = new Creator<UserEndpointSet>() {

		@Override
		public UserEndpointSet createFromParcel(Parcel source) {
			return new UserEndpointSet(source);
		}

		@Override
		public UserEndpointSet[] newArray(int size) {
			return new UserEndpointSet[size];
		}
	};

	private UserEndpointSet(Parcel source) {
		super(source);
		// The endpoints arrive as the Parcelable array written by writeToParcel. UserEndpoint's
		// class loader is passed so the elements can be recreated, and null entries are skipped.
		Parcelable[] mUserEndPointsParcelableArray = source
				.readParcelableArray(UserEndpoint.class.getClassLoader());
		for (Parcelable mUserEndPoint : mUserEndPointsParcelableArray) {
			UserEndpoint mUserEndPointObject = (UserEndpoint) mUserEndPoint;
			if (mUserEndPointObject != null) {
				mUserEndPoints.add(mUserEndPointObject);
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// The list is copied into a typed array for writeParcelableArray. The superclass state is
		// written first to match the read order in the constructor.
		dest.writeParcelableArray(mUserEndPoints
				.toArray(new UserEndpoint[mUserEndPoints.size()]), 0);
	}

	@Override
	public String toString() {
		return "UserEndpointSet [mUserEndPoints=" + mUserEndPoints
				+ ", mErrorCode=" + mErrorCode + ", mErrorMessage="
				+ mErrorMessage + ", mIsError=" + mIsError + "]";
	}
	
	

}
