/*
 * Carries the list of MasterEndpoint objects from one endpoint response, together with the error
 * code, message and flag it inherits from SncResponse. It crosses process boundaries as a Parcel:
 * the SncResponse part is written and read first, then the endpoint array.
 */
package com.motorola.hux.sncclient.protocol;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * This is Master EndpointSet object. Contains String elements only parsed from
 * response including error. Parsing and creating response object is left for
 * other handler: MasterEndPointsParser.
 *
 */
public class MasterEndpointSet extends SncResponse implements Parcelable {

    public ArrayList<MasterEndpoint> mMasterEndPoints = new ArrayList<MasterEndpoint>();

    /**
     * MasterEndpointSet constructor .
     */
    public MasterEndpointSet() {
        super();
    }

    /**
     * MasterEndpointSet Parcel constructor
     * @param parcel Object that contains MasterEndpointSet info to be parsed
     */
    protected MasterEndpointSet(Parcel parcel) {
        // Must come first because writeToParcel calls super.writeToParcel before writing the
        // array.
        super(parcel);

        Parcelable[] masterEndPoints = parcel.readParcelableArray(MasterEndpoint.class
                .getClassLoader());

        if (masterEndPoints != null) {
            for (Parcelable masterEndpoint : masterEndPoints) {

                MasterEndpoint masterEndpointsRes = null;

                // Null entries in the array are dropped.
                if (masterEndpoint != null) {
                    masterEndpointsRes = (MasterEndpoint) masterEndpoint;
                    mMasterEndPoints.add(masterEndpointsRes);
                }
            }
        }
    }

    public static final Creator<MasterEndpointSet> CREATOR = new Creator<MasterEndpointSet>() {

        @Override
        public MasterEndpointSet createFromParcel(Parcel in) {
            return new MasterEndpointSet(in);
        }

        @Override
        public MasterEndpointSet[] newArray(int size) {
            return new MasterEndpointSet[size];
        }
    };

    @Override
    public String toString() {
        return "MasterEndpointSet [mMasterEndPoints=" + mMasterEndPoints + ", mErrorCode="
                + mErrorCode + ", mErrorMessage=" + mErrorMessage + ", mIsError=" + mIsError + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // An empty list is written as an empty array, which reads back as an empty list.
        dest.writeParcelableArray(
                mMasterEndPoints.toArray(new MasterEndpoint[mMasterEndPoints.size()]), 0);
    }

}
