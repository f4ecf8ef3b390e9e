/*
 * Sends an Exchange ActiveSync ValidateCert request for a certificate chain and a list of
 * certificates, and collects the per-certificate status codes from the reply. makeupEASCommand
 * removes line breaks from each certificate string and wraps the strings in protocol elements
 * together with the CRL-check flag. handleResponse checks that the reply has a body and a status.
 * On success it copies the statuses of the first returned certificate into mCerts, which callers
 * read after the job runs. It returns the overall status code.
 */
package com.rentebex.eas.engine.job;

import android.content.Context;

import com.rentebex.eas.Exceptions;
import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.EASRequest;
import com.rentebex.eas.engine.protocol.client.request.RequestValidateCert;
import com.rentebex.eas.engine.protocol.client.response.EASResponse;
import com.rentebex.eas.engine.protocol.client.response.ResponseValidateCert;
import com.rentebex.eas.engine.protocol.command.CommandValidateCert;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.ValidateCert.CertificateChainElement;
import com.rentebex.eas.engine.protocol.namespace.ValidateCert.CertificateElement;
import com.rentebex.eas.engine.protocol.namespace.ValidateCert.CertificateStatusElement;
import com.rentebex.eas.engine.protocol.namespace.ValidateCert.CertificatesElement;
import com.rentebex.eas.engine.protocol.namespace.ValidateCert.CheckCRLElement;
import com.rentebex.eas.engine.protocol.namespace.ValidateCert.StatusElement;
import com.rentebex.eas.engine.protocol.namespace.ValidateCert.ValidateCertElement;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Properties;

import javax.net.ssl.SSLException;

import junit.framework.Assert;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public class JobValidateCert extends Job {

  /**
   * Either array may be null; a null array sends no element for that list, while an empty array
   * sends an element with no certificates.
   */
  private String[] mCertificateChain, mCertificates;

  /**
   * CRL-check flag, limited to 0 or 1 by the constructor.
   */
  private int mCheckCrl;

  /**
   * Filled by handleResponse; stays empty unless the status is SUCCESS and at least one
   * certificate status comes back.
   */
  public ArrayList<Integer> mCerts;

  public JobValidateCert(Context context, EASCommandBase.CommandNotifier notifier, String[] certificateChain, String [] certificate, int checkCrl) {
    super(context, notifier);
    // Any other value fails the assertion with an AssertionFailedError, so the job is never built.
    Assert.assertTrue(checkCrl == 0 || checkCrl == 1);
    mCheckCrl = checkCrl;
    mCertificateChain = certificateChain;
    mCertificates = certificate;
    mCerts = new ArrayList<Integer>();
  }

  /* (non-Javadoc)
   * @see com.rentebex.eas.engine.job.Job#makeupEASCommand(java.util.Properties)
   */
  @Override
  protected EASCommandBase makeupEASCommand(Properties prop)
      throws IllegalArgumentException, EASClientException, EASVersionException, PolicyException,
      MalformedURLException, ProtocolException, ClientProtocolException, HttpResponseException,
      SSLException, UnknownHostException, SocketException, SocketTimeoutException,
      InterruptedIOException, IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {

    CertificateChainElement certificateChain = null;
    CertificatesElement certificates = null;
    CheckCRLElement checkCRL = null;
    ArrayList<CertificateElement> certChainsList = new ArrayList<CertificateElement>();
    if (null != mCertificateChain) {
      for (String c: mCertificateChain) {
        // Drops every CR and LF and then trims the ends, so a multi-line certificate becomes one
        // line, e.g. "AB\r\nCD\n" becomes "ABCD".
        String currentCertificate=c.replaceAll("[\\r\\n]","").trim();
        certChainsList.add(new CertificateElement(currentCertificate));
      }
      certificateChain = new CertificateChainElement(certChainsList.toArray(new CertificateElement[certChainsList.size()]));
    }
    ArrayList<CertificateElement> certsList = new ArrayList<CertificateElement>();
    if (null != mCertificates) {
      for (String c: mCertificates) {
        String currentCertificate=c.replaceAll("[\\r\\n]","").trim();
        certsList.add(new CertificateElement(currentCertificate));
      }
      certificates = new CertificatesElement(certsList.toArray(new CertificateElement[certsList.size()]));
    }
    // The flag is always sent, even when both certificate lists are null.
    checkCRL = new CheckCRLElement(mCheckCrl);
    ValidateCertElement validates = new ValidateCertElement(certificateChain, certificates, checkCRL);
    return new CommandValidateCert(mContext, prop, validates);
  }

  /* (non-Javadoc)
   * @see com.rentebex.eas.engine.job.Job#handleResponse(com.rentebex.eas.engine.protocol.client.request.EASRequest, com.rentebex.eas.engine.protocol.client.response.EASResponse)
   */
  @Override
  protected int handleResponse(EASRequest request, EASResponse response)
      throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException,
      EASClientException {
    // Both casts assume the request and response types built for this command; a mismatched type
    // throws ClassCastException.
    RequestValidateCert requestValidateCert = (RequestValidateCert)request;
    ResponseValidateCert responseValidateCert = (ResponseValidateCert)response;
    Assert.assertNotNull(requestValidateCert);
    Assert.assertNotNull(responseValidateCert);
    if (responseValidateCert.getTopElement() == null) {
      throw new EASResponseException("Empty ValidateCert response.");
    }
    StatusElement status = responseValidateCert.getStatus();

    if (status == null) {
      throw new EASResponseException("Null ValidateCert status.");
    }
    // Only a SUCCESS status fills mCerts; any other status is still returned to the caller.
    if (status == StatusElement.SUCCESS) {
      CertificateStatusElement[] certs = responseValidateCert.getCertificate();
      // Only the first certificate's entry is read, and each of its statuses is added to mCerts in
      // the order received.
      if (certs.length > 0) {
        CertificateStatusElement cert = certs[0];
        for (StatusElement cs : cert.mStatus) {
          mCerts.add(cs.enumValue());
        }

      }
    }
    return status.enumValue();
  }

}
