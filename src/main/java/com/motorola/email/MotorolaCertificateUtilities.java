/*
 * Builds display summaries of X.509 certificates: the subject's common name and email, the
 * issuer's organization, and the expiry date in the user's date format. Both public methods pass
 * distinguished-name strings to one substring helper, which returns the text between a token such
 * as "CN=" and the next comma. getPersonalCertificateInformation first fetches the chain for a
 * KeyChain alias and summarizes only the first entry. Callers get the object through getInstance,
 * which holds it only weakly.
 */
package com.motorola.email;

import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;

import java.lang.ref.WeakReference;
import java.security.cert.X509Certificate;
import java.text.DateFormat;

public class MotorolaCertificateUtilities implements CertificateUtilities {
    
    /**
     * A weak reference lets the cached instance be garbage collected once no caller holds it, and
     * getInstance then builds a new one.
     */
    private static WeakReference<MotorolaCertificateUtilities> sInstance; 
    
    private MotorolaCertificateUtilities() {}
    
    @Override
    public CertificateInfo getCertificateInformation(Context context,
            X509Certificate certificate) {

        CertificateInfo info = new CertificateInfo();
        
        final String DISTINGUISHED_TOKEN = "CN=";
        final String EMAIL_TOKEN = "E=";
        final String ORGANIZATION_TOKEN = "O=";
        
        String subject = certificate.getSubjectDN().getName();
        info.mSubjectCommonName = getDataFromCertificateDN(subject, DISTINGUISHED_TOKEN);
        info.mSubjectEmail = getDataFromCertificateDN(subject, EMAIL_TOKEN);

        String issuer = certificate.getIssuerDN().getName();
        info.mIssuerOrganization = getDataFromCertificateDN(issuer, ORGANIZATION_TOKEN);
        
        // Shows the date only, in the short format set by the context's locale and user settings,
        // so the time of day from getNotAfter is dropped.
        DateFormat dateFormat = 
                android.text.format.DateFormat.getDateFormat(context);
        info.mExpirationDate = dateFormat.format(certificate.getNotAfter());
        
        return info;
    }
 
    /**
     * Returns null when either argument is null or empty, or when the token does not occur; only
     * the token's first occurrence is used. For "CN=Mail User,O=Example" and "CN=", the token is
     * at 0 and the comma at 12, so the result is substring(3, 12), "Mail User". For "O=" there is
     * no later comma, so the rest of the string, "Example", is returned.
     */
    private String getDataFromCertificateDN(String certificateDN,
            String entityToExtract) {
        String result = null;
        int startingPoint = -1;
        int endingPoint = -1;
        
        if (certificateDN != null
                && entityToExtract != null
                && certificateDN.length() != 0
                && entityToExtract.length() != 0) {
            startingPoint = certificateDN.indexOf(entityToExtract);
            if (startingPoint >= 0) {
                endingPoint = certificateDN.indexOf(',', startingPoint);
                
                if (endingPoint >= 0) {
                    // skip the token itself and stop at the next separator
                    result = certificateDN.substring((startingPoint + entityToExtract.length()),
                            endingPoint);
                } else {
                    // The last component has no trailing comma, so its value runs to the end of
                    // the string.
                    result = certificateDN.substring(startingPoint + entityToExtract.length());
                }
            }
        }
        return result;
    }

    /**
     * Returns null for a null alias, when the chain cannot be read, or when the chain is empty.
     */
    @Override
    public PersonalCertificateInfo getPersonalCertificateInformation(Context context, String alias) {
        
        // we dont have an alias, return null;
        if (alias == null) {
            return null;
        }
        
        X509Certificate[] certificates = null;
        try {
            // KeyChain.getCertificateChain can block while it reaches the system key store, so run
            // this method off the main thread.
            certificates = KeyChain.getCertificateChain(context, alias);
        } catch (KeyChainException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag, so this sets it
            // again for callers further up; the method then returns null.
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        
        if (certificates != null && certificates.length > 0) {
            PersonalCertificateInfo info = new PersonalCertificateInfo();
            
            // we use only the main certificate of the chain.
            X509Certificate certificate = certificates[0];
            info.mAlias = alias;
            
            final String ORGANIZATION_TOKEN = "O=";
            // The issuer is read through getIssuerX500Principal, whose getName gives an RFC 2253
            // string, while the subject below comes from getSubjectDN.
            info.mIssuerOrganization = getDataFromCertificateDN(
                    certificate.getIssuerX500Principal().getName(), ORGANIZATION_TOKEN);
            
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
            
            info.mExpirationDate = dateFormat.format(certificate.getNotAfter());
            
            String personalInfo = certificate.getSubjectDN().getName();
            final String COMMON_NAME_TOKEN = "CN=";
            final String EMAIL_TOKEN = "E=";
            
            info.mCommonName = getDataFromCertificateDN(personalInfo, COMMON_NAME_TOKEN);
            info.mEmail = getDataFromCertificateDN(personalInfo, EMAIL_TOKEN);
            
            return info;
        }
        
        return null;
    }
    
    /**
     * The class has no instance fields, so a newly created instance behaves exactly like the one
     * that was collected.
     */
    static public CertificateUtilities getInstance() {
        MotorolaCertificateUtilities instance = sInstance == null ? null : sInstance.get();
        if (instance == null) {
            instance = new MotorolaCertificateUtilities();
            sInstance = new WeakReference<MotorolaCertificateUtilities>(instance);
        }
        return instance;
    }
}
