/*
 * Carries a list of ExchangeInfo entries across an Android Parcel, writing them as one parcelable
 * array and rebuilding the list from it.
 */
package com.motorola.hux.sncclient.protocol;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * List of ExchangeInfo 
 *
 */
public class ExchangeInfoSet implements Parcelable{
	public ArrayList<ExchangeInfo> mExchangeInfos;

	protected ExchangeInfoSet(Parcel in) {
		super();
		mExchangeInfos = new ArrayList<ExchangeInfo>();
		// Must mirror writeToParcel, which writes only this array; null entries are skipped and a
		// null array leaves the list empty.
		Parcelable[] c = in.readParcelableArray(ExchangeInfo.class.getClassLoader());
		if (c != null) {
			for (Parcelable e : c) {
				if (e != null)
					mExchangeInfos.add((ExchangeInfo) e);
			}
		}
	}

	public ExchangeInfoSet() {
		super();
		mExchangeInfos = new ArrayList<ExchangeInfo>();
	}

	public static final Parcelable.Creator<ExchangeInfoSet> CREATOR
	= new Parcelable.Creator<ExchangeInfoSet>() {
		public ExchangeInfoSet createFromParcel(Parcel in) {
			return new ExchangeInfoSet(in);
		}

		public ExchangeInfoSet[] newArray(int size) {
			return new ExchangeInfoSet[size];
		}
	};
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelableArray(mExchangeInfos.toArray(new ExchangeInfo[mExchangeInfos.size()]),0);
	}
	@Override
	public String toString() {
		// Prints the list, or an empty string when the list is null.
		return (mExchangeInfos != null) ? "ExchangeInfoSet =" + mExchangeInfos.toString() + "]" : "";
	}

}
