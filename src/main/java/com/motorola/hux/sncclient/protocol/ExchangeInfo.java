/*
 * Holds the eighteen string settings of one Exchange account entry and parcels them. values()
 * lists the fields in one fixed order, and writeToParcel writes that list. The private Parcel
 * constructor reads the fields back one by one in the same order. A field added to one side must
 * take the same position on the other side, or every later field shifts by one. toString shows
 * only four of the fields.
 */
package com.motorola.hux.sncclient.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One Exchange account entry of the profile (sncExchangeInfo), kept on the server as a backup.
 */
public class ExchangeInfo implements Parcelable {
    public String order;
    public String exchangeDomain;
    public String exchangeUser;
    public String exchangeEmail;
    public String exchangeServer;
    public String exchangeNickName;
    public String exchangeMailSyncFlag;
    public String exchangeABSyncFlag;
    public String exchangeCalSyncFlag;
    public String exchangeSecureFlag;
    public String exchangeVerifyCertFlag;
    public String exchangeDaysToSync;
    public String exchangeFetchFreq;
    public String exchangeMailSize;
    public String exchangeMessageFormat;
    public String exchangeUpdateSchedule;
    public String exchangeDownloadPastEmail;
    public String exchangeIncludeFileAttachment;

    public ExchangeInfo() {
    }

    /**
     * Builds a new array on each call; its order is the order of the values in the parcel.
     */
    private String[] values() {
        return new String[] { order, exchangeDomain, exchangeUser, exchangeEmail, exchangeServer,
                exchangeNickName, exchangeMailSyncFlag, exchangeABSyncFlag, exchangeCalSyncFlag,
                exchangeSecureFlag, exchangeVerifyCertFlag, exchangeDaysToSync, exchangeFetchFreq,
                exchangeMailSize, exchangeMessageFormat, exchangeUpdateSchedule,
                exchangeDownloadPastEmail, exchangeIncludeFileAttachment };
    }

    private ExchangeInfo(Parcel in) {
        // Same order as values(), which writeToParcel writes.
        order = in.readString();
        exchangeDomain = in.readString();
        exchangeUser = in.readString();
        exchangeEmail = in.readString();
        exchangeServer = in.readString();
        exchangeNickName = in.readString();
        exchangeMailSyncFlag = in.readString();
        exchangeABSyncFlag = in.readString();
        exchangeCalSyncFlag = in.readString();
        exchangeSecureFlag = in.readString();
        exchangeVerifyCertFlag = in.readString();
        exchangeDaysToSync = in.readString();
        exchangeFetchFreq = in.readString();
        exchangeMailSize = in.readString();
        exchangeMessageFormat = in.readString();
        exchangeUpdateSchedule = in.readString();
        exchangeDownloadPastEmail = in.readString();
        exchangeIncludeFileAttachment = in.readString();
    }

    public static final Creator<ExchangeInfo> CREATOR = new Creator<ExchangeInfo>() {
        @Override
        public ExchangeInfo createFromParcel(Parcel in) {
            return new ExchangeInfo(in);
        }

        @Override
        public ExchangeInfo[] newArray(int size) {
            return new ExchangeInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null fields are written too, as null strings, so exactly eighteen values are written and
        // reading stays aligned.
        for (String value : values()) {
            dest.writeString(value);
        }
    }

    @Override
    public String toString() {
        // Only order, email, server and user are printed; the flags and other settings do not
        // appear in logs.
        return "ExchangeInfo [order=" + order + ", exchangeEmail=" + exchangeEmail
                + ", exchangeServer=" + exchangeServer + ", exchangeUser=" + exchangeUser + "]";
    }
}
