/*
 * Defines parcelable value holders for recipient resolution and out-of-office settings, so they
 * can cross process boundaries through Android's Parcel. A ResolveRecipients holds Recipient
 * entries, and each Recipient holds Certificate entries, so parceling one runs the writes of the
 * next through writeTypedList. Each class writes its fields in a fixed order and reads them back
 * in exactly that order. The classes that hold lists run their no-argument constructor first, so
 * the lists exist before they are filled. OofSettings holds only ints and strings.
 */
package com.android.emailcommon.eas;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public abstract class ExchangeContent {

    public static final class Recipient implements android.os.Parcelable {

        /**
         * ResolveRecipients.readFromParcel uses this CREATOR to rebuild each nested Recipient.
         */
        public static final Parcelable.Creator<Recipient> CREATOR = new Parcelable.Creator<Recipient>() {
            public Recipient createFromParcel(Parcel in) {
                return new Recipient(in);
            }

            public Recipient[] newArray(int size) {
                return new Recipient[size];
            }
        };

        /**
         * Returns 0 because no special objects such as file descriptors are flattened; the other
         * classes here do the same.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The flags argument is ignored, and all writing goes through the one-argument overload,
         * so the field order is defined in one place.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            writeToParcel(dest);
        }

        public int mType;

        public String mDisplayName;

        public String mEmailAddress;

        /**
         * Never null after any constructor, because every constructor assigns a fresh ArrayList.
         */
        public List<Certificate> mCertificates;

        /**
         * Used directly and also by the parcel constructor, so that readFromParcel has a non-null
         * list to fill.
         */
        public Recipient() {
            mCertificates = new ArrayList<Certificate>();
        }

        /**
         * The parameter mCertificates shadows the field, hence the explicit this qualifiers.
         * Elements are copied one by one into a new list, so later changes to the caller's list do
         * not reach this one, though the Certificate objects themselves are shared. A null
         * argument leaves the list empty.
         */
        public Recipient(int type, final String displayName,
                final String emailAddress,
                final List<Certificate> mCertificates) {
            this.mType = type;
            this.mDisplayName = displayName;
            this.mEmailAddress = emailAddress;
            this.mCertificates = new ArrayList<Certificate>();
            if (mCertificates != null) {
                for (final Certificate cert : mCertificates) {
                    this.mCertificates.add(cert);
                }
            }
        }

        private Recipient(Parcel in) {
            this();
            readFromParcel(in);
        }

        /**
         * The order is type, display name, address, then certificates, and readFromParcel must
         * read in that same order or every later field is misread.
         */
        public void writeToParcel(Parcel out) {

            out.writeInt(mType);
            out.writeString(mDisplayName);
            out.writeString(mEmailAddress);
            // Each Certificate is written through its own writeToParcel, nested inside this
            // record.
            out.writeTypedList(mCertificates);
        }

        public void readFromParcel(Parcel in) {
            mType = in.readInt();
            mDisplayName = in.readString();
            mEmailAddress = in.readString();
            // Needs mCertificates to be non-null, which the this() call in the parcel constructor
            // guarantees.
            in.readTypedList(mCertificates,
                    Certificate.CREATOR);
        }
    }

    /**
     * Carries certificate data as two string lists, plus two counts and a status kept as plain
     * ints; nothing ties the counts to the list sizes.
     */
    public static final class Certificate implements android.os.Parcelable {

        public static final Parcelable.Creator<Certificate> CREATOR = new Parcelable.Creator<Certificate>() {
            public Certificate createFromParcel(Parcel in) {
                return new Certificate(in);
            }

            public Certificate[] newArray(int size) {
                return new Certificate[size];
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

        public int mCertificateCount;

        public int mRecipientCount;

        public int mStatus;

        public List<String> mCertificate;

        public List<String> mMiniCertificate;

        public Certificate() {
            mCertificate = new ArrayList<String>();
            mMiniCertificate = new ArrayList<String>();
        }

        /**
         * Copies both lists element by element, and a null list gives an empty one. For example,
         * certificate null and miniCertificate ["x"] give lists of 0 and 1 entries.
         */
        public Certificate(final int certificateCount,
                final int recipientCount, final int status,
                List<String> certificate, List<String> miniCertificate) {
            this.mCertificateCount = certificateCount;
            this.mRecipientCount = recipientCount;
            this.mStatus = status;

            mCertificate = new ArrayList<String>();
            if (certificate != null) {
                for (String data : certificate) {
                    mCertificate.add(data);
                }
            }
            mMiniCertificate = new ArrayList<String>();
            if (miniCertificate != null) {
                for (String data : miniCertificate) {
                    mMiniCertificate.add(data);
                }
            }
        }

        private Certificate(Parcel in) {
            this();
            readFromParcel(in);
        }

        /**
         * Three ints are written first, then two string lists, and readFromParcel mirrors this
         * order.
         */
        public void writeToParcel(Parcel out) {
            out.writeInt(mCertificateCount);
            out.writeInt(mRecipientCount);
            out.writeInt(mStatus);
            out.writeStringList(mCertificate);
            out.writeStringList(mMiniCertificate);
        }

        public void readFromParcel(Parcel in) {
            mCertificateCount = in.readInt();
            mRecipientCount = in.readInt();
            mStatus = in.readInt();
            // readStringList fills the lists created in the no-argument constructor, so they must
            // exist before this call.
            in.readStringList(mCertificate);
            in.readStringList(mMiniCertificate);
        }
    }

    /**
     * Groups a status, the string mTo, a count and Recipient entries, which makes it two levels of
     * nested parcelables.
     */
    public static final class ResolveRecipients implements
            android.os.Parcelable {

        public static final Parcelable.Creator<ResolveRecipients> CREATOR = new Parcelable.Creator<ResolveRecipients>() {
            public ResolveRecipients createFromParcel(Parcel in) {
                return new ResolveRecipients(in);
            }

            public ResolveRecipients[] newArray(int size) {
                return new ResolveRecipients[size];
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

        public int mStatus;

        public int mRecipientCount;

        public String mTo;

        public List<Recipient> mRecipients;

        public ResolveRecipients() {
            mRecipients = new ArrayList<Recipient>();
        }

        /**
         * The argument order (status, to, count) differs from the parcel order (status, count,
         * to). Recipients are copied with the same rule as elsewhere: a null argument gives an
         * empty list, and the entries themselves are shared.
         */
        public ResolveRecipients(final int status, final String to,
                final int recipientCount, final ArrayList<Recipient> recipients) {
            this.mStatus = status;
            this.mRecipientCount = recipientCount;
            this.mTo = to;
            mRecipients = new ArrayList<Recipient>();
            if (recipients != null)
                for (Recipient re : recipients) {
                    mRecipients.add(re);
                }
        }

        private ResolveRecipients(Parcel in) {
            this();
            readFromParcel(in);
        }

        /**
         * mRecipientCount is written as given and is not recomputed from the list size.
         */
        public void writeToParcel(Parcel out) {
            out.writeInt(mStatus);
            out.writeInt(mRecipientCount);
            out.writeString(mTo);
            out.writeTypedList(mRecipients);
        }

        public void readFromParcel(Parcel in) {
            mStatus = in.readInt();
            mRecipientCount = in.readInt();
            mTo = in.readString();
            // Each Recipient read here in turn reads its Certificate list, so the field orders of
            // all three classes must stay in step.
            in.readTypedList(mRecipients, Recipient.CREATOR);
        }
    }

    /**
     * Holds an overall state, start and end times as strings, and three sets of enabled flag,
     * reply message and body type, for internal, external and external-unknown replies.
     */
    public static final class OofSettings implements android.os.Parcelable {

        public static final Parcelable.Creator<OofSettings> CREATOR = new Parcelable.Creator<OofSettings>() {
            public OofSettings createFromParcel(Parcel in) {
                return new OofSettings(in);
            }

            public OofSettings[] newArray(int size) {
                return new OofSettings[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            writeToParcel(out);
        }

        public int mOofState;

        public String mStartTime;

        public String mEndTime;

        public int mInternalEnabled;

        public String mInternalReplyMessage;

        public int mInternalBodyType;

        public int mExternalEnabled;

        public String mExternalReplyMessage;

        public int mExternalBodyType;

        public int mExternalUnknownEnabled;

        public String mExternalUnknownReplyMessage;

        public int mExternalUnknownBodyType;

        /**
         * Leaves every int at 0 and every string null.
         */
        public OofSettings() {
        }

        /**
         * Unlike the classes that hold lists, this one need not call this() first, because
         * readFromParcel assigns every field and has no list to fill.
         */
        private OofSettings(Parcel in) {
            readFromParcel(in);
        }

        /**
         * Writes twelve values, seven ints and five strings interleaved, and readFromParcel reads
         * them in the same sequence.
         */
        public void writeToParcel(Parcel out) {
            out.writeInt(mOofState);
            out.writeString(mStartTime);
            out.writeString(mEndTime);
            out.writeInt(mInternalEnabled);
            out.writeString(mInternalReplyMessage);
            out.writeInt(mInternalBodyType);
            out.writeInt(mExternalEnabled);
            out.writeString(mExternalReplyMessage);
            out.writeInt(mExternalBodyType);
            out.writeInt(mExternalUnknownEnabled);
            out.writeString(mExternalUnknownReplyMessage);
            out.writeInt(mExternalUnknownBodyType);
        }

        public void readFromParcel(Parcel in) {
            mOofState = in.readInt();
            mStartTime = in.readString();
            mEndTime = in.readString();
            mInternalEnabled = in.readInt();
            mInternalReplyMessage = in.readString();
            mInternalBodyType = in.readInt();
            mExternalEnabled = in.readInt();
            mExternalReplyMessage = in.readString();
            mExternalBodyType = in.readInt();
            mExternalUnknownEnabled = in.readInt();
            mExternalUnknownReplyMessage = in.readString();
            mExternalUnknownBodyType = in.readInt();
        }
    }
}
