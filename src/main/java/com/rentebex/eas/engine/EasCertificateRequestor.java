/*
 * Subclasses CertificateRequestor without adding or overriding any members.
 */
package com.rentebex.eas.engine;

import com.android.emailcommon.utility.CertificateRequestor;

public class EasCertificateRequestor extends CertificateRequestor {

}
