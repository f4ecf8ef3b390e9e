/*
 * Holds one endpoint's provider name, display name, id, three icon URIs and its list of
 * EndpointServices, all as strings. Instances are built empty and filled field by field by the
 * parser, read from a database Cursor by column position, or rebuilt from a Parcel, and
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.motorola.hux.sncclient.protocol;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * This is a MasterEndpoint object. Contains String elements only parsed from
 * the response. Parsing and creating response object is left for
 * other handler
 * @see MasterEndPointsParser
 */
public class MasterEndpoint implements Parcelable {
    public String mProvider;
    public String mProviderDisplayName;
    public String mProviderId;
    
    public String mSmallIconUri;
    public String mMediumIconUri;
    public String mLargeIconUri;

    public ArrayList<EndpointServices> mServiceInfo = new ArrayList<EndpointServices>(); // available
                                                                                         // services
                                                                                         // endpoint
                                                                                         // supports

    /**
     * MasterEndpoint constructor.
     */
    public MasterEndpoint() {
    }

    /**
     * Reads columns 1 to 6 by position, with column 1 as the id and 2 as the provider, so the
     * query's column order must match; column 0 is not read and mServiceInfo stays empty.
     */
    public MasterEndpoint(Cursor cursor){
        mProvider = cursor.getString(2);
        mProviderDisplayName = cursor.getString(3);
        mProviderId = cursor.getString(1);
        mSmallIconUri = cursor.getString(4);
        mMediumIconUri = cursor.getString(5);
        mLargeIconUri = cursor.getString(6);
    }
    
    /**
     * MasterEndPoint Parcel constructor
     * @param parcel contains the MasterEndpoint info
     */
    protected MasterEndpoint(Parcel parcel) {
        // Read order mirrors writeToParcel: six strings, then the service array.
        mProvider = parcel.readString();
        mProviderDisplayName = parcel.readString();
        mProviderId = parcel.readString();
        mSmallIconUri = parcel.readString();
        mMediumIconUri = parcel.readString();
        mLargeIconUri = parcel.readString();

        Parcelable[] endPointServices = parcel.readParcelableArray(EndpointServices.class
                .getClassLoader());

        if (endPointServices != null) {
            for (Parcelable endPointService : endPointServices) {

                EndpointServices epService = null;

                // Null array entries are skipped rather than added.
                if (endPointService != null) {
                    epService = (EndpointServices) endPointService;
                    mServiceInfo.add(epService);
                }
            }
        }
    }

    public static final Creator<MasterEndpoint> CREATOR = new Creator<MasterEndpoint>() {

        @Override
        public MasterEndpoint createFromParcel(Parcel in) {
            return new MasterEndpoint(in);
        }

        @Override
        public MasterEndpoint[] newArray(int size) {
            return new MasterEndpoint[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mProvider);
        dest.writeString(mProviderDisplayName);
        dest.writeString(mProviderId);
        dest.writeString(mSmallIconUri);
        dest.writeString(mMediumIconUri);
        dest.writeString(mLargeIconUri);
        
        // Written even when empty; the Parcel constructor then gets an empty array and adds no
        // services.
        dest.writeParcelableArray(mServiceInfo.toArray(new EndpointServices[mServiceInfo.size()]),
                0);
    }

    @Override
    public String toString() {
        // The three icon URIs are left out of this text.
        return "MasterEndpoint [mProvider=" + mProvider + ", mProviderDisplayName="
                + mProviderDisplayName + ", mProviderId=" + mProviderId + ", mServiceInfo="
                + mServiceInfo + "]";
    }

    /**
     * @return is_hux_provider boolean
     */
    public boolean isHuxProvider() {
        // Parses the id as a decimal int and compares it with the fixed bound 2130706433, so
        // "1000" gives true; a null or non-numeric id, or one outside int range, makes parseInt
        // throw NumberFormatException.
        return Integer.parseInt(mProviderId) < 2130706433 ? true : false;
    }

}
