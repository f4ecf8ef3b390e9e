/*
 * Holds the id and name of one endpoint service and sends them across processes as a Parcelable.
 * writeToParcel writes the id and then the name. The private Parcel constructor, reached through
 * CREATOR, reads them back in the same order, so changing one order without the other swaps the
 * two fields.
 */
package com.motorola.hux.sncclient.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One service an endpoint offers ("1" = email, "2" = contacts), as the sncService element carries it.
 */
public class EndpointServices implements Parcelable {
    public String mServiceId;
    public String mServiceName;

    public EndpointServices() {
    }

    private EndpointServices(Parcel in) {
        mServiceId = in.readString();
        mServiceName = in.readString();
    }

    /**
     * The platform looks for a field with this name to rebuild instances from a parcel.
     */
    public static final Creator<EndpointServices> CREATOR = new Creator<EndpointServices>() {
        @Override
        public EndpointServices createFromParcel(Parcel in) {
            return new EndpointServices(in);
        }

        @Override
        public EndpointServices[] newArray(int size) {
            return new EndpointServices[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mServiceId);
        dest.writeString(mServiceName);
    }

    @Override
    public String toString() {
        return "EndpointServices [mServiceId=" + mServiceId + ", mServiceName=" + mServiceName + "]";
    }
}
