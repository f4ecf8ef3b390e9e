/*
 * Defines a service that turns either an X509Certificate or a string alias into display fields,
 * held in two plain field-only info classes.
 */
package com.motorola.email;

import android.content.Context;

import java.security.cert.X509Certificate;

public interface CertificateUtilities {

    public static class CertificateInfo {
        public CharSequence mSubjectEmail;
        public CharSequence mSubjectCommonName;
        public CharSequence mIssuerOrganization;
        public CharSequence mExpirationDate;
    }

    /**
     * Differs from CertificateInfo only by adding mAlias.
     */
    public static class PersonalCertificateInfo {

        public CharSequence mEmail;
        public CharSequence mCommonName;
        public CharSequence mIssuerOrganization;
        public CharSequence mExpirationDate;
        public CharSequence mAlias;
    }

    /**
     * Every field is a CharSequence, so the expiration date comes back as text, not a date value.
     */
    public CertificateInfo getCertificateInformation(Context context, X509Certificate certificate);

    public PersonalCertificateInfo getPersonalCertificateInformation(Context context, String alias);

}
