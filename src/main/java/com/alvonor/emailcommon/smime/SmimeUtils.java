/*
 * Factory that gives callers an S/MIME private-key manager backed by the KeyChain key stored under
 * the given alias. Any failure to load that key reaches the caller as a MessagingException.
 */
package com.alvonor.emailcommon.smime;

import android.content.Context;

import com.android.emailcommon.mail.MessagingException;
import com.alvonor.emailcommon.smime.impl.OpenSSLPrivateKeySupport;
import com.alvonor.emailcommon.smime.interfaces.MotPrivateKeyManager;

public class SmimeUtils {

    public static MotPrivateKeyManager createMotPrivateKeyManager(final Context context, final String alias) throws MessagingException {
        return new OpenSSLPrivateKeySupport(context, alias);
    }
}
