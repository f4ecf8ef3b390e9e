/*
 * Holds one account's out-of-office auto-reply settings and passes them between processes as a
 * Parcelable. The settings cover enable flags, an optional time window, and separate internal and
 * external messages, each with a format code. writeToParcel and readFromParcel handle the fields
 * in the same fixed order, because Parcel reads are positional. The message getters and setters
 * and getMessageFormat are synchronized on the object, so a message and its format are read and
 * changed together. The other accessors take no lock. The two public constructors give different
 * defaults.
 */
package com.motorola.emailcommon.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class OutOfOfficeSettings implements Parcelable {

	/**
	 * Builds instances through the private Parcel constructor, which only delegates to
	 * readFromParcel.
	 */
	public static final Creator<OutOfOfficeSettings> CREATOR =
            new Creator<OutOfOfficeSettings>() {

                public OutOfOfficeSettings createFromParcel(Parcel in) {
                    return new OutOfOfficeSettings(in);
                }

                public OutOfOfficeSettings[] newArray(int size) {
                    return new OutOfOfficeSettings[size];
                }
    };
	
	private long mAccountId;
	private boolean mIsEnabled;
	private boolean mIsTimeBased;
	private long mStartTime;
	private long mEndTime;
	
	private String mMessageInternal;
	private int mInternalMsgFormat;
	private String mMessageExternal;
	private int mExternalMsgFormat;
	private boolean mIsExternalEnabled;
	private boolean mIsExternalAnyone;
	private boolean mIsInternalOnly;
	
	/**
	 * Defaults are all flags off, both formats 0, empty messages, and a window from 0 to
	 * Long.MAX_VALUE. mAccountId stays 0.
	 */
	public OutOfOfficeSettings() {
	    mInternalMsgFormat = 0;
	    mExternalMsgFormat = 0;
	    mIsInternalOnly = false;
	    mMessageInternal = "";
	    mMessageExternal = "";
	    
	    mIsEnabled = false;
	    mIsTimeBased = false;
	    mIsExternalEnabled = false;
	    mIsExternalAnyone = false;
	    mStartTime = 0;
	    mEndTime = Long.MAX_VALUE;
	}
	
	@Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the account id, two formats, five flag bytes, two times and two strings;
        // readFromParcel must follow this exact order.
        dest.writeLong(mAccountId);
        dest.writeInt(mInternalMsgFormat);
        dest.writeInt(mExternalMsgFormat);
        
        // Each boolean takes one byte, 1 for true and 0 for false; the reader treats any nonzero
        // byte as true.
        dest.writeByte((byte)(mIsEnabled ? 1 : 0));
        dest.writeByte((byte)(mIsTimeBased ? 1 : 0));
        dest.writeByte((byte)(mIsExternalEnabled ? 1 : 0));
        dest.writeByte((byte)(mIsExternalAnyone ? 1 : 0));
        dest.writeByte((byte)(mIsInternalOnly ? 1 : 0));
        
        dest.writeLong(mStartTime);
        dest.writeLong(mEndTime);
        
        dest.writeString(mMessageInternal);
        dest.writeString(mMessageExternal);
    }

    /**
     * Public so an existing object can be refilled. A read out of writeToParcel's order would put
     * values into the wrong fields.
     */
    public void readFromParcel(Parcel in) {
        mAccountId = in.readLong();
        mInternalMsgFormat = in.readInt();
        mExternalMsgFormat = in.readInt();
        
        mIsEnabled = in.readByte() != 0;
        mIsTimeBased = in.readByte() != 0;
        mIsExternalEnabled = in.readByte() != 0;
        mIsExternalAnyone = in.readByte() != 0;
        mIsInternalOnly = in.readByte() != 0;
        
        mStartTime = in.readLong();
        mEndTime = in.readLong();

        mMessageInternal = in.readString();
        mMessageExternal = in.readString();
    }

    private OutOfOfficeSettings(Parcel in) {
        readFromParcel(in);
    }
	
	/**
	 * Unlike the no-argument constructor, this sets both formats to 1 and internal-only to true.
	 * The flags and times keep Java defaults, so mEndTime is 0 here, not Long.MAX_VALUE.
	 */
	public OutOfOfficeSettings(long accountId) {
		mAccountId = accountId;
		mInternalMsgFormat = 1;
		mExternalMsgFormat = 1;
        mIsInternalOnly = true;
        mMessageInternal = "";
        mMessageExternal = "";
	}
	
	public long getAccountId() {
		return mAccountId;
	}

	public boolean isEnabled() {
		return mIsEnabled;
	}

	public boolean isTimeBased() {
		return mIsTimeBased;
	}
	
	public long getStartTimeAsLong() {
        return mStartTime;
    }
	
	/**
	 * Creates a new Date on each call from the stored milliseconds.
	 */
	public Date getStartTime() {
        return new Date(mStartTime);
    }

	public long getEndTimeAsLong() {
        return mEndTime;
    }
	
	public Date getEndTime() {
        return new Date(mEndTime);
    }

	public synchronized String getMessageInternal() {
		return mMessageInternal;
	}

	public synchronized String getMessageExternal() {
		return mMessageExternal;
	}
	
	public boolean isExternalEnabled() {
	    return mIsExternalEnabled;
	}

	public boolean isExternalAnyone() {
        return mIsExternalAnyone;
    }
	
	/**
	 * true returns the internal format and false the external one. For example, after
	 * setMessageExternal("x", 2), getMessageFormat(false) returns 2.
	 */
	public synchronized int getMessageFormat(boolean forInternal) {
	    return forInternal ? mInternalMsgFormat : mExternalMsgFormat;
	}
	
	public boolean isInternalOnly() {
	    return mIsInternalOnly;
	}

	public void setAccountId(long accountId) {
		mAccountId = accountId;
	}
	
	public void setEnabled(boolean isEnabled) {
		mIsEnabled = isEnabled;
	}
	
	public void setTimeBased(boolean isTimeBased) {
		mIsTimeBased = isTimeBased;
	}

	public void setStartTime(long startTime) {
		mStartTime = startTime;
	}

	/**
	 * Stores only getTime(), so later changes to the passed Date do not affect this object; a null
	 * argument throws NullPointerException.
	 */
	public void setStartTime(Date startTime) {
        mStartTime = startTime.getTime();
    }

	public void setEndTime(long endTime) {
        mEndTime = endTime;
    }
	
	public void setEndTime(Date endTime) {
        mEndTime = endTime.getTime();
    }

	/**
	 * Setting text and format in one synchronized call means the synchronized getters never see a
	 * new message paired with an old format.
	 */
	public synchronized void setMessageInternal(String messageInternal, int format) {
		mMessageInternal = messageInternal;
		mInternalMsgFormat = format;
	}

	public synchronized void setMessageExternal(String messageExternal, int format) {
		mMessageExternal = messageExternal;
		mExternalMsgFormat = format;
	}
	
	public void setExternalEnabled(boolean externalEnabled) {
        mIsExternalEnabled = externalEnabled;
    }
	
	public void setExternalAnyone(boolean externalAnyone) {
        mIsExternalAnyone = externalAnyone;
    }
	
	public void setInternalOnly(boolean internalOnly) {
	    mIsInternalOnly = internalOnly;
	}
}
