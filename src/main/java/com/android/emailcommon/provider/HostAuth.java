/*
 * Holds one server connection record and moves it between three forms: a provider row, a Parcel,
 * and in-memory edits made through setLogin and setConnection. restore reads cursor columns in
 * CONTENT_PROJECTION order, and toContentValues writes the same fields back without the id.
 * writeToParcel and the Parcel constructor share one fixed field order, with the id first. The two
 * setters share mFlags: setLogin owns the FLAG_AUTHENTICATE bit and setConnection owns the bits in
 * USER_CONFIG_MASK, so calling them in either order leaves the other's bit intact.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Server connection of an account: protocol, host, port, security flags and credentials.
 */
public class HostAuth extends EmailContent implements EmailContent.HostAuthColumns, Parcelable {
    public static final String TABLE_NAME = "HostAuth";
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/hostauth");
    public static final String SCHEME_IMAP = "imap";
    public static final String SCHEME_POP3 = "pop3";
    public static final String SCHEME_EAS = "eas";
    public static final String SCHEME_SMTP = "smtp";
    public static final int PORT_UNKNOWN = -1;
    public static final int FLAG_NONE = 0x00;
    public static final int FLAG_SSL = 0x01;
    public static final int FLAG_TLS = 0x02;
    public static final int FLAG_AUTHENTICATE = 0x04;
    public static final int FLAG_TRUST_ALL = 0x08;
    /**
     * Covers SSL, TLS and trust-all (0x01 | 0x02 | 0x08 = 0x0b) but not FLAG_AUTHENTICATE (0x04),
     * which only setLogin changes.
     */
    public static final int USER_CONFIG_MASK = 0x0b;

    /**
     * restore reads columns by position, so this order must match the indexes 0 to 8 used there.
     */
    public static final String[] CONTENT_PROJECTION = new String[] {
        RECORD_ID, PROTOCOL, ADDRESS, PORT, FLAGS, LOGIN, PASSWORD, DOMAIN, CLIENT_CERT_ALIAS
    };

    public String mProtocol;
    public String mAddress;
    public int mPort;
    public int mFlags;
    public String mLogin;
    public String mPassword;
    public String mDomain;
    public String mClientCertAlias = null;

    public HostAuth() {
        mBaseUri = CONTENT_URI;
        mPort = PORT_UNKNOWN;
    }

    public static HostAuth restoreHostAuthWithId(Context context, long id) {
        return restoreContentWithId(context, HostAuth.class, CONTENT_URI, CONTENT_PROJECTION, id);
    }

    @Override
    public void restore(Cursor cursor) {
        mBaseUri = CONTENT_URI;
        // Column indexes follow CONTENT_PROJECTION; reordering either one without the other puts
        // values into the wrong fields.
        mId = cursor.getLong(0);
        mProtocol = cursor.getString(1);
        mAddress = cursor.getString(2);
        mPort = cursor.getInt(3);
        mFlags = cursor.getInt(4);
        mLogin = cursor.getString(5);
        mPassword = cursor.getString(6);
        mDomain = cursor.getString(7);
        mClientCertAlias = cursor.getString(8);
    }

    @Override
    public ContentValues toContentValues() {
        // The record id is not put into the values.
        ContentValues values = new ContentValues();
        values.put(PROTOCOL, mProtocol);
        values.put(ADDRESS, mAddress);
        values.put(PORT, mPort);
        values.put(FLAGS, mFlags);
        values.put(LOGIN, mLogin);
        values.put(PASSWORD, mPassword);
        values.put(DOMAIN, mDomain);
        values.put(CLIENT_CERT_ALIAS, mClientCertAlias);
        return values;
    }

    /** Sets the user name and password; an empty login clears FLAG_AUTHENTICATE. */
    public void setLogin(String userName, String userPassword) {
        mLogin = userName;
        mPassword = userPassword;
        // Empty means null or zero-length per TextUtils.isEmpty; the password is stored whatever
        // the login is.
        if (TextUtils.isEmpty(mLogin)) {
            mFlags &= ~FLAG_AUTHENTICATE;
        } else {
            mFlags |= FLAG_AUTHENTICATE;
        }
    }

    public void setConnection(String protocol, String address, int port, int flags) {
        setConnection(protocol, address, port, flags, null);
    }

    /**
     * Sets the connection. The user-configurable flag bits (SSL, TLS, trust all) are taken from
     * flags, and an unknown port gets the protocol's standard port.
     */
    public void setConnection(String protocol, String address, int port, int flags,
            String clientCertAlias) {
        mProtocol = protocol;
        // Only the masked bits are cleared first, so the authenticate bit from setLogin survives;
        // e.g. mFlags 0x05 with flags 0x02 becomes 0x04 | 0x02 = 0x06, and any authenticate bit
        // passed in flags is ignored.
        mFlags &= ~USER_CONFIG_MASK;
        mFlags |= (flags & USER_CONFIG_MASK);
        mAddress = address;
        mPort = port;
        // The default depends on the SSL bit just applied, e.g. IMAP with FLAG_SSL gets 993 and
        // without it 143; a null protocol or one outside these four keeps PORT_UNKNOWN.
        if (mPort == PORT_UNKNOWN) {
            boolean useSsl = (mFlags & FLAG_SSL) != 0;
            if (SCHEME_IMAP.equals(protocol)) {
                mPort = useSsl ? 993 : 143;
            } else if (SCHEME_POP3.equals(protocol)) {
                mPort = useSsl ? 995 : 110;
            } else if (SCHEME_SMTP.equals(protocol)) {
                mPort = useSsl ? 465 : 587;
            } else if (SCHEME_EAS.equals(protocol)) {
                mPort = useSsl ? 443 : 80;
            }
        }
        mClientCertAlias = clientCertAlias;
    }

    public boolean isEasConnection() {
        return SCHEME_EAS.equals(mProtocol);
    }

    public boolean shouldUseSsl() {
        return (mFlags & FLAG_SSL) != 0;
    }

    public boolean shouldTrustAllServerCerts() {
        return (mFlags & FLAG_TRUST_ALL) != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor exactly.
        dest.writeLong(mId);
        dest.writeString(mProtocol);
        dest.writeString(mAddress);
        dest.writeInt(mPort);
        dest.writeInt(mFlags);
        dest.writeString(mLogin);
        dest.writeString(mPassword);
        dest.writeString(mDomain);
        dest.writeString(mClientCertAlias);
    }

    public HostAuth(Parcel in) {
        mBaseUri = CONTENT_URI;
        mId = in.readLong();
        mProtocol = in.readString();
        mAddress = in.readString();
        mPort = in.readInt();
        mFlags = in.readInt();
        mLogin = in.readString();
        mPassword = in.readString();
        mDomain = in.readString();
        mClientCertAlias = in.readString();
    }

    public static final Parcelable.Creator<HostAuth> CREATOR = new Parcelable.Creator<HostAuth>() {
        @Override
        public HostAuth createFromParcel(Parcel in) {
            return new HostAuth(in);
        }

        @Override
        public HostAuth[] newArray(int size) {
            return new HostAuth[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HostAuth)) {
            return false;
        }
        HostAuth that = (HostAuth) o;
        // mId is not compared, so a saved record and an unsaved copy with the same settings are
        // equal.
        return mPort == that.mPort && mFlags == that.mFlags
                && TextUtils.equals(mProtocol, that.mProtocol)
                && TextUtils.equals(mAddress, that.mAddress)
                && TextUtils.equals(mLogin, that.mLogin)
                && TextUtils.equals(mPassword, that.mPassword)
                && TextUtils.equals(mDomain, that.mDomain)
                && TextUtils.equals(mClientCertAlias, that.mClientCertAlias);
    }

    @Override
    public int hashCode() {
        // Uses only the password, client cert alias and flags, all of which equals compares, so
        // equal objects hash alike; e.g. a null password and alias with mFlags 1 give (29 << 8) +
        // 1 = 7425.
        int hashCode = 29;
        if (mPassword != null) {
            hashCode += mPassword.hashCode();
        }
        if (mClientCertAlias != null) {
            hashCode += (mClientCertAlias.hashCode() << 8);
        }
        return (hashCode << 8) + mFlags;
    }
}
