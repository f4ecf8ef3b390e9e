/*
 * Extends the base host-auth record with an authentication-method integer, which is stored in an
 * extra provider column and carried through parcels. It also reads the two low flag bits as a
 * security mode: 1 means SSL, 2 means TLS and 3 means automatic TLS. The extended projection
 * copies the base columns and appends authMethod, so restore and toContentValues both handle the
 * extra value after the base fields. Parcels write and read that value only for non-EAS
 * connections, which keeps writeToParcel and the parcel constructor in step. An automatic-TLS
 * entry is later settled by resetAutoTLS, which rewrites the flags in the provider.
 */
package com.motorola.emailcommon.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.emailcommon.provider.EmailContent;

public class HostAuth extends com.android.emailcommon.provider.HostAuth {
  public static final int AUTH_AUTO = 1;
  public static final int AUTH_APOP = 2;
  public static final int AUTH_CRAM = 4;
  public static final int AUTH_DIGEST = 3;
  public static final int AUTH_LOGIN = 6;
  public static final int AUTH_NONE = 0;
  public static final int AUTH_PASSWORD = 7;
  public static final int AUTH_PLAIN = 5;
  public static final int FLAG_AUTO_TLS = 3;
  public static final int FLAG_SECURITY_MASK = 3;
  public static final String SCHEME_HUXIMAP = "hux_imap";
  public static final String SCHEME_HUXSMTP = "hux_smtp";
  /**
   * The extra column's index equals the base projection length, so it comes after every base
   * column.
   */
  private static final int MOTOROLA_FIRST_COLUMN = com.android.emailcommon.provider.HostAuth.CONTENT_PROJECTION.length;
  public static final int CONTENT_MOTOROLA_AUTHENTICATION_METHOD_COLUMN = MOTOROLA_FIRST_COLUMN + 0;

  private static final int CONTENT_PROJECTION_LENGTH = MOTOROLA_FIRST_COLUMN + 1;

  public static final String[] CONTENT_PROJECTION = new String[CONTENT_PROJECTION_LENGTH];
  static {
    // Copies the base columns in their order, so base column indexes stay valid against this
    // projection.
    System.arraycopy(com.android.emailcommon.provider.HostAuth.CONTENT_PROJECTION, 0,
      CONTENT_PROJECTION, 0, MOTOROLA_FIRST_COLUMN);
    CONTENT_PROJECTION[CONTENT_MOTOROLA_AUTHENTICATION_METHOD_COLUMN] = "authMethod";
  }

  public static boolean isSSL(int flags) {
    return (flags & FLAG_SECURITY_MASK) == 1;
  }

  public boolean isSSL() {
    return isSSL(mFlags);
  }

  public boolean isTLS() {
    return (mFlags & FLAG_SECURITY_MASK) == 2;
  }

  static boolean isAutoTLS(int flags) {
    return (flags & FLAG_SECURITY_MASK) == FLAG_AUTO_TLS;
  }

  public boolean isAutoTLS() {
    return isAutoTLS(mFlags);
  }

  public void resetAutoTLS(Context context, boolean requiresTls) {
    // Only a saved row that is still marked auto TLS is rewritten; in every other case nothing
    // changes.
    if ((!isSaved()) || (!isAutoTLS())) {
      return;
    }
    // Clearing bit 0 turns auto (3) into TLS (2). With requiresTls false, flags 3 become 2 and
    // then 0 after 0xa is cleared. With requiresTls true they become 2 | 0xa = 0xa, which is still
    // TLS in the low bits.
    mFlags &= ~1;
    if (requiresTls)
      mFlags |= 0xa;
    else
      mFlags &= ~0xa;
    Uri uri = ContentUris.withAppendedId(CONTENT_URI, mId);
    ContentValues cv = new ContentValues();
    cv.put("flags", Integer.valueOf(mFlags));
    context.getContentResolver().update(uri, cv, null, null);
  }

  public void setConnection(String scheme, String address, int port, int flags,
      String clientCertAlias) {
    // When auto TLS is requested, the superclass gets the flags with both security bits cleared,
    // and the value 3 is put back on mFlags afterwards.
    int actualFlags = isAutoTLS(flags) ? flags & (FLAG_SECURITY_MASK ^ 0xFFFFFFFF) : flags;
    super.setConnection(scheme, address, port, actualFlags, clientCertAlias);
    if (isAutoTLS(flags))
      mFlags |= FLAG_AUTO_TLS;
  }

  public boolean shouldUseSsl() {
    return isSSL();
  }

  public static HostAuth fromSuper(Object opaque) {
    // Null and instances already of this class are returned unchanged; any other base instance is
    // copied through a parcel round trip.
    if ((opaque == null) || ((opaque instanceof HostAuth)))
      return (HostAuth) opaque;
    com.android.emailcommon.provider.HostAuth sup = (com.android.emailcommon.provider.HostAuth) opaque;
    Parcel parcel = Parcel.obtain();
    try {
      sup.writeToParcel(parcel, 0);
      parcel.setDataPosition(0);
      return new HostAuth(parcel);
    } finally {
      // Recycling in finally returns the pooled parcel even if reading it fails.
      parcel.recycle();
    }
  }

  public static HostAuth restoreHostAuthWithId(Context context, long id) {
    return EmailContent.restoreContentWithId(context, HostAuth.class, CONTENT_URI,
      CONTENT_PROJECTION, id);
  }

  public void restore(Cursor cursor) {
    super.restore(cursor);
    // Needs a cursor built from this class's projection, as restoreHostAuthWithId uses.
    mAuthMethod = cursor.getInt(CONTENT_MOTOROLA_AUTHENTICATION_METHOD_COLUMN);
  }

  public ContentValues toContentValues() {
    ContentValues values = super.toContentValues();
    values.put("authMethod", Integer.valueOf(mAuthMethod));
    return values;
  }

  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // EAS connections leave the value out, so the parcel constructor must skip it in the same case
    // or its reads would fall out of step.
    if (!isEasConnection())
      dest.writeInt(mAuthMethod);
  }

  public static final Parcelable.Creator<HostAuth> CREATOR = new Parcelable.Creator<HostAuth>() {
    public HostAuth createFromParcel(Parcel source) {
      return new HostAuth(source);
    }

    public HostAuth[] newArray(int size) {
      return new HostAuth[size];
    }
  };

  public int mAuthMethod;

  public HostAuth() {
  }

  public HostAuth(Parcel in) {
    super(in);
    // Mirrors writeToParcel: EAS entries get AUTH_NONE instead of reading an int.
    this.mAuthMethod = (isEasConnection() ? AUTH_NONE : in.readInt());
  }

  public boolean equals(Object object) {
    if (!(object instanceof HostAuth))
      return false;
    HostAuth other = (HostAuth) object;
    return (super.equals(other)) && (other.mAuthMethod == this.mAuthMethod);
  }

  public int hashCode() {
    // Adds the method shifted left by 16; for example AUTH_LOGIN (6) adds 393216.
    return super.hashCode() + (this.mAuthMethod << 16);
  }

  public void setAuthenticationMethod(int methodType) {
    this.mAuthMethod = methodType;
  }
}
