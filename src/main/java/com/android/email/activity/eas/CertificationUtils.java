/*
 * Turns a string of encoded certificates into X.509 certificate objects and reports whether any
 * certificate in a list is inside its validity period right now. The list from convertCertificates
 * can be passed straight to isExpireDate, which treats a null list (a parse failure) as false.
 */
package com.android.email.activity.eas;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;

public class CertificationUtils {
    public static final int ISSUE_NAME = 0;
    public static final int ISSUE_ORGANIZATION = 1;
    public static final int ISSUE_ORGANIZATION_UNIT = 2;

    public static ArrayList<X509Certificate> convertCertificates(String mailCert) {
        ByteArrayInputStream byteArrayInputStream = null;
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            byteArrayInputStream = new ByteArrayInputStream(mailCert.getBytes());
            // The string is turned into bytes with the platform default charset, and the factory
            // reads every certificate found in that stream, in order.
            return (ArrayList<X509Certificate>) certificateFactory.generateCertificates(byteArrayInputStream);
        } catch (CertificateException e) {
            e.printStackTrace();
            // On a parse failure the caller gets null rather than an empty list.
            return null;
        } finally {
            if (byteArrayInputStream != null) {
                try {
                    byteArrayInputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns true as soon as one certificate has notBefore < now < notAfter. Both bounds are
     * exclusive, so with notBefore 1000 and notAfter 5000, a current time of exactly 5000 does not
     * count. A null or empty list gives false.
     */
    public static boolean isExpireDate(ArrayList<X509Certificate> certificates) {
        if (certificates != null) {
            Iterator<X509Certificate> iterator = certificates.iterator();
            while (iterator.hasNext()) {
                X509Certificate mailCert = iterator.next();
                long issueOnDate = mailCert.getNotBefore().getTime();
                long expiresOnDate = mailCert.getNotAfter().getTime();
                // The UTC zone does not change the comparison: getTimeInMillis is epoch
                // milliseconds, the same scale as Date.getTime.
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                long currentTime = calendar.getTimeInMillis();
                if (issueOnDate < currentTime && currentTime < expiresOnDate) {
                    return true;
                }
            }
        }
        return false;
    }
}
