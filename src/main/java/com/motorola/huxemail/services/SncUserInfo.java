/*
 * Parcelable extension of UserInfo that adds an MDN, a token, and IMAP and SMTP ports and server
 * URLs. The Parcel constructor reads in exactly the order writeToParcel writes: the UserInfo
 * fields first, then MDN, token, IMAP port, SMTP port, IMAP URL and SMTP URL. Adding a field means
 * changing both methods in step.
 */
package com.motorola.huxemail.services;

import android.os.Parcel;
import android.os.Parcelable;

public class SncUserInfo extends UserInfo implements Parcelable {

    /**
     * Parcel uses CREATOR to rebuild instances through the Parcel constructor and to allocate
     * typed arrays.
     */
    public static final Creator<SncUserInfo> CREATOR = new Creator<SncUserInfo>() {
        @Override
        public SncUserInfo createFromParcel(Parcel source) {
            return new SncUserInfo(source);
        }

        @Override
        public SncUserInfo[] newArray(int size) {
            return new SncUserInfo[size];
        }
    };

    private String mMdn;
    private String mToken;
    private int mSmtpPort;
    private int mImapPort;

    private String mSmtpServerUrl;
    private String mImapServerUrl;

    public SncUserInfo(Parcel source) {
        super(source);
        mMdn = source.readString();
        mToken  = source.readString();
        mImapPort = source.readInt();
        mSmtpPort = source.readInt();
        mImapServerUrl = source.readString();
        mSmtpServerUrl = source.readString();
    }

    /**
     * Leaves all added fields null or zero.
     */
    public SncUserInfo() {}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mMdn);
        dest.writeString(mToken);
        dest.writeInt(mImapPort);
        dest.writeInt(mSmtpPort);
        dest.writeString(mImapServerUrl);
        dest.writeString(mSmtpServerUrl);
    }

    @Override
    public String toString(){
        return "Test";
    }
}
