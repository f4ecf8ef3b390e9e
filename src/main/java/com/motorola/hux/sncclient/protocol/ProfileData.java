/*
 * Holds a user's profile settings as raw strings, split into a basic group (name, eligibility and
 * notification windows, plus an ExchangeInfoSet) and an advanced group of mail and display
 * options. It moves between processes as a Parcel: writeToParcel writes the basic strings, then
 * the exchange entries as a parcelable array, then the advanced strings, and the private Parcel
 * constructor reads them back in exactly that order. The inherited SncResponse fields are neither
 * written nor read here. toString lists every field and copes with a missing exchange set.
 */
package com.motorola.hux.sncclient.protocol;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Class to hold the profile data.
 *
 */

public class ProfileData extends SncResponse implements Parcelable {

    //Basic Profile info begins.
    public String mFirstName;
    public String mLastName;
    /**
     * Every value is a String with no parsing or checks in this class, so a flag, date or time is
     * whatever text was stored.
     */
    public String mEligibleForExchng;
    public String emailNotifyFlag;
    public String mSncPushNotfnStartDate;
    public String mSncPushNotfnEndDate;
    public String mSncSyncNotfnStartTime;
    public String mSncSyncNotfnEndTime;
    /**
     * Null after the default constructor; writeToParcel needs both it and its mExchangeInfos list
     * to be non-null, while toString copes with a null set.
     */
    public ExchangeInfoSet mExchangeInfoSet;
    //Basic Profile info ends.

    //Advanced Profile info begins.
    public String mailSizeLimit;
    public String pushMailDays;
    public String pushMailPeakTimeStart;
    public String pushMailPeakTimeEnd;
    public String pushMailFreqPeakTime;
    public String pushMailFreqOffPeakTime;
    public String autoDownloadMessage;
    public String downloadPastMail;
    public String syncHistory;
    public String downloadNextPageWhenScrolling;
    public String includeFileAttachmentOnDownload;
    public String fontSize;
    public String attachmentCache;
    public String refreshOnOpen;
    public String askBeforeDeleting;
    public String setAsDefaultAccount;
    public String unifiedEmailSettings;
    //Advanced Profile info ends.


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Constructor.
     */
    public ProfileData() {
    }

    /**
     * Reads must stay in writeToParcel's order, since a Parcel carries no field names and one
     * misplaced read shifts every later value.
     */
    private ProfileData(Parcel parcel) {
        mFirstName = parcel.readString();
        mLastName = parcel.readString();
        mEligibleForExchng = parcel.readString();
        emailNotifyFlag = parcel.readString();
        mSncPushNotfnStartDate = parcel.readString();
        mSncPushNotfnEndDate = parcel.readString();
        mSncSyncNotfnStartTime = parcel.readString();
        mSncSyncNotfnEndTime = parcel.readString();

        Parcelable[] exchangeInfos = parcel.readParcelableArray(ExchangeInfoSet.class
                .getClassLoader());
        // A new ExchangeInfoSet is always created, so an object read from a Parcel never has a
        // null set.
        mExchangeInfoSet = new ExchangeInfoSet();

        // The list is replaced only when an array was read, and null entries are skipped.
        if (exchangeInfos != null) {
            mExchangeInfoSet.mExchangeInfos = new ArrayList<ExchangeInfo>();
            for (Parcelable exchangeInfo : exchangeInfos) {

                ExchangeInfo exchangeInfoRes = null;

                if (exchangeInfo != null) {
                    exchangeInfoRes = (ExchangeInfo)exchangeInfo;
                    mExchangeInfoSet.mExchangeInfos.add(exchangeInfoRes);
                }
            }
        }

        //Advanced Profile info begins.
        unifiedEmailSettings = parcel.readString();
        // unifiedEmailSettings is read first in this group, ahead of mailSizeLimit, matching
        // writeToParcel rather than the order of the field declarations.
        mailSizeLimit = parcel.readString();
        pushMailDays = parcel.readString();
        pushMailPeakTimeStart = parcel.readString();
        pushMailPeakTimeEnd = parcel.readString();
        pushMailFreqPeakTime =  parcel.readString();
        pushMailFreqOffPeakTime =  parcel.readString();
        autoDownloadMessage = parcel.readString();
        downloadPastMail = parcel.readString();
        syncHistory = parcel.readString();
        downloadNextPageWhenScrolling = parcel.readString();
        includeFileAttachmentOnDownload =  parcel.readString();
        fontSize = parcel.readString();
        attachmentCache = parcel.readString();
        refreshOnOpen = parcel.readString();
        askBeforeDeleting = parcel.readString();
        setAsDefaultAccount = parcel.readString();
        //Advanced Profile info ends.
    }

    /**
     * Used by the Parcel machinery to rebuild instances through the private Parcel constructor.
     */
    public static final Parcelable.Creator<ProfileData> CREATOR = new Parcelable.Creator<ProfileData>() {

        @Override
        public ProfileData[] newArray(int size) {
            return new ProfileData[size];
        }

        @Override
        public ProfileData createFromParcel(Parcel source) {
            return new ProfileData(source);
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mFirstName);
        dest.writeString(mLastName);
        dest.writeString(mEligibleForExchng);
        dest.writeString(emailNotifyFlag);
        dest.writeString(mSncPushNotfnStartDate);
        dest.writeString(mSncPushNotfnEndDate);
        dest.writeString(mSncSyncNotfnStartTime);
        dest.writeString(mSncSyncNotfnEndTime);
        // Throws NullPointerException if mExchangeInfoSet or its list is null; an empty list is
        // written as an empty array, which the reader turns back into an empty list.
        dest.writeParcelableArray(mExchangeInfoSet.mExchangeInfos.toArray(
                new ExchangeInfo[mExchangeInfoSet.mExchangeInfos.size()]), 0);

        //Advanced Profile info begins.
        dest.writeString(unifiedEmailSettings);
        // unifiedEmailSettings is written first in the advanced group, just above; keep this
        // sequence in step with the Parcel constructor.
        dest.writeString(mailSizeLimit);
        dest.writeString(pushMailDays);
        dest.writeString(pushMailPeakTimeStart);
        dest.writeString(pushMailPeakTimeEnd);
        dest.writeString(pushMailFreqPeakTime);
        dest.writeString(pushMailFreqOffPeakTime);
        dest.writeString(autoDownloadMessage);
        dest.writeString(downloadPastMail);
        dest.writeString(syncHistory);
        dest.writeString(downloadNextPageWhenScrolling);
        dest.writeString(includeFileAttachmentOnDownload);
        dest.writeString(fontSize);
        dest.writeString(attachmentCache);
        dest.writeString(refreshOnOpen);
        dest.writeString(askBeforeDeleting);
        dest.writeString(setAsDefaultAccount);
        //Advanced Profile info ends.
    }

    @Override
    public String toString() {
        String strExchgInfo;
        // Guards the one field that is dereferenced, so toString works before an ExchangeInfoSet
        // is assigned.
        if (mExchangeInfoSet != null) {
            strExchgInfo = mExchangeInfoSet.toString();
        } else {
            strExchgInfo = "is Null!!";
        }

        return "ProfileData [mFirstName=" + mFirstName + ", mLastName=" + mLastName
                + ", mEligibleForExchng=" + mEligibleForExchng + ", emailNotifyFlag="
                + emailNotifyFlag + ", ExchangeInfoSet=" + strExchgInfo + ", unifiedInbox = "
                + unifiedEmailSettings + ", mailSizeLimit=" + mailSizeLimit + ", pushMailDays="
                + pushMailDays + ", pushMailPeakTimeStart=" + pushMailPeakTimeStart
                + ", pushMailPeakTimeEnd=" + pushMailPeakTimeEnd + ", pushMailFreqPeakTime="
                + pushMailFreqPeakTime + ", pushMailFreqOffPeakTime=" + pushMailFreqOffPeakTime
                + ", autoDownloadMessage=" + autoDownloadMessage + ", downloadPastMail="
                + downloadPastMail + ", syncHistory=" + syncHistory
                + ", downloadNextPageWhenScrolling=" + downloadNextPageWhenScrolling
                + ", includeFileAttachmentOnDownload=" + includeFileAttachmentOnDownload
                + ", fontSize=" + fontSize + ", attachmentCache=" + attachmentCache
                + ", refreshOnOpen=" + refreshOnOpen + ", askBeforeDeleting=" + askBeforeDeleting
                + ", setAsDefaultAccount=" + setAsDefaultAccount
                + ", SncPushNotfnStartDate=" + mSncPushNotfnStartDate
                + ", SncPushNotfnEndDate=" + mSncPushNotfnEndDate
                + ", SncSyncNotfnStartTime=" + mSncSyncNotfnStartTime
                + ", SncSyncNotfnEndTime=" + mSncSyncNotfnEndTime + "]";
    }
}
