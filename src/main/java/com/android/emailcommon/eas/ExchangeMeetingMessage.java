/*
 * Carries meeting-message details across processes as a Parcelable: start and end times, a
 * proposed-time flag, To, Cc and Bcc addresses, location, comment, title and a response code. The
 * public constructor resets all fields through setToInit, while the parcel constructor fills them
 * from the stream in the order writeToParcel wrote them. The getters are read-only, and pack
 * flattens a subset of the fields into a PackedString.
 */
package com.android.emailcommon.eas;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.emailcommon.mail.PackedString;

public final class ExchangeMeetingMessage implements android.os.Parcelable {

    public static final Parcelable.Creator<ExchangeMeetingMessage> CREATOR = new Parcelable.Creator<ExchangeMeetingMessage>() {
        public ExchangeMeetingMessage createFromParcel(final Parcel in) {
            return new ExchangeMeetingMessage(in);
        }

        public ExchangeMeetingMessage[] newArray(final int size) {
            return new ExchangeMeetingMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeToParcel(dest);
    }

    public ExchangeMeetingMessage() {
        setToInit();
    }

    /**
     * Skips setToInit, because readFromParcel assigns all ten fields.
     */
    private ExchangeMeetingMessage(Parcel in) {
        readFromParcel(in);
    }

    private String mStartTime;

    private String mEndTime;

    private boolean isProposeTime;

    private String mTo;

    private String mCc;

    private String mBcc;

    private String mEventLocation;

    private String mComment;

    private String mTitle;

    /**
     * Has no getter, so it leaves the object only through the parcel and through pack, where it is
     * written as a decimal string.
     */
    private int mResponse;

    public void writeToParcel(Parcel out) {
        out.writeString(mStartTime);
        out.writeString(mEndTime);
        // The flag is written as byte 1 or 0 and read back as true only when the byte equals 1.
        out.writeByte((byte) (isProposeTime ? 1 : 0));
        out.writeString(mTo);
        out.writeString(mCc);
        out.writeString(mBcc);
        out.writeString(mEventLocation);
        out.writeString(mComment);
        out.writeString(mTitle);
        out.writeInt(mResponse);
    }

    private void readFromParcel(Parcel in) {
        mStartTime = in.readString();
        mEndTime = in.readString();
        isProposeTime = (in.readByte() == 1);
        mTo = in.readString();
        mCc = in.readString();
        mBcc = in.readString();
        mEventLocation = in.readString();
        mComment = in.readString();
        mTitle = in.readString();
        mResponse = in.readInt();
    }

    public String getStartTime() {
        return mStartTime;
    }

    public String getEndTime() {
        return mEndTime;
    }

    public boolean isProposeTime() {
        return isProposeTime;
    }

    public String getToAddresses() {
        return mTo;
    }

    public String getCcAddresses() {
        return mCc;
    }

    public String getBccAddresses() {
        return mBcc;
    }

    public String getEventLocation() {
        return mEventLocation;
    }

    public String getComment() {
        return mComment;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Resets every field to null, false or 0, so pack called right after this yields only a USRP
     * entry of "0".
     */
    public void setToInit() {
        mStartTime = null;
        mEndTime = null;
        isProposeTime = false;
        mEventLocation = null;
        mTitle = null;
        mComment = null;
        mTo = null;
        mCc = null;
        mBcc = null;
        mResponse = 0;
    }

    /**
     * Packs start time, end time, location and response into PackedString format.
     * 
     * @return the packed string
     */
    public String pack() {
        // A null start, end or location is left out rather than written empty, and the addresses,
        // comment, title and proposed-time flag are never included. For example, start "s", end
        // null, location null and response 2 give DTSTART="s" and USRP="2".
        PackedString.Builder packedString = new PackedString.Builder();
        if (mStartTime != null) {
            packedString.put("DTSTART", mStartTime);
        }
        if (mEndTime != null) {
            packedString.put("DTEND", mEndTime);
        }

        if (mEventLocation != null) {
            packedString.put("LOC", mEventLocation);
        }

        if (mEventLocation != null) {
            packedString.put("LOC", mEventLocation);
        }

        // USRP is always present, because mResponse is an int and cannot be null.
        packedString.put("USRP", String.valueOf(mResponse));

        return packedString.toString();
    }
}
