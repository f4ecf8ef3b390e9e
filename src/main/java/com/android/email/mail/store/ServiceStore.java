/*
 * Adapts the Store operations to a remote email service: each operation fetches the service from
 * the subclass-supplied getService and forwards its arguments unchanged. The receiving HostAuth,
 * taken from the account at construction, is the only server data kept, and checkSettings passes
 * it to validate. Only checkSettings turns a RemoteException into a MessagingException; every
 * other call catches it and returns a fallback value.
 */
package com.android.email.mail.store;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.email.mail.Store;
import com.android.emailcommon.eas.ExchangeContent;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.service.EmailServiceProxy;
import com.android.emailcommon.service.IEmailService;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.HostAuth;

/**
 * A subclass of Store which proxies all calls to the associated EmailService
 * via the EmailServiceProxy
 *
 */
public abstract class ServiceStore extends Store {
    /**
     * Receive-side server settings, fixed at construction; checkSettings sends this record to the
     * service for validation.
     */
    protected final HostAuth mHostAuth;

    /**
     * mContext must be set before getOrCreateHostAuthRecv runs, because that call receives it as
     * its argument.
     */
    public ServiceStore(Account account, Context context) throws MessagingException {
        mContext = context;
        // Use the HostAuth specific to receivers (that's what accounts setup uses)
        mHostAuth = account.getOrCreateHostAuthRecv(mContext);
    }

    /**
     * Supplies the service that every forwarded call goes through; this class calls it afresh for
     * each operation and does not keep the result.
     */
    abstract protected IEmailService getService();

    @Override
    public Bundle checkSettings() throws MessagingException {
        try {
            IEmailService svc = getService();
            // The timeout is set only when the service is a proxy; any other IEmailService
            // implementation is called directly with no timeout change.
            if (svc instanceof EmailServiceProxy) {
                // Give the proxied service a timeout of 90
                ((EmailServiceProxy)svc).setTimeout(90);
            }
            return svc.validate(mHostAuth);
        } catch (RemoteException e) {
            throw new MessagingException("Call to validate generated an exception", e);
        }
    }

    @Override
    public Bundle autoDiscover(Context context, String userName, String password) {
        Bundle bundle = null;
        try {
            // A RemoteException leaves bundle null, so callers see null both when the call fails
            // and when the service itself returns null.
            bundle = getService().autoDiscover(userName, password);
        } catch (RemoteException e) {
        }
        return bundle;
    }

    @Override
    public Bundle mxGetOOF(long accountId, int timeout) throws MessagingException {
        Bundle bundle = null;
        try {
            bundle = getService().mxGetOOF(accountId, timeout);
        } catch (RemoteException e) {
        }
        return bundle;
    }
    @Override
    public int mxSetOOF(long accountId, ExchangeContent.OofSettings oofs) throws MessagingException {
        // The preset 6 is returned unchanged if the remote call throws, so callers cannot tell
        // that case from a service that returned 6.
        int resultCode = 6;
        try {
            resultCode = getService().mxSetOOF(accountId, oofs);
        } catch (RemoteException e) {
        }
        return resultCode;
    }

    @Override
    public Bundle mxGetRecipientsInfo(long accountId, String[] to_addr_list)
            throws MessagingException {
        Bundle bundle = null;
        try {
            bundle = getService().mxGetRecipientsInfo(accountId, to_addr_list);
        } catch (RemoteException e) {
        }
        return bundle;
    }

    @Override
    public Bundle mxValidateCerts(long accountId, String[] base64CertData, String[] password,
            boolean trustCert) throws MessagingException {
        Bundle bundle = null;
        try {
            bundle = getService().mxValidateCerts(accountId, base64CertData, password, trustCert);
        } catch (RemoteException e) {
        }
        return bundle;
    }

    @Override
    public int mxRecoveryPassword(long accountId, String address) throws MessagingException {
        // As in mxSetOOF, the preset code 7 is returned only when the remote call throws
        // RemoteException.
        int resultCode = 7;
        try {
            resultCode = getService().mxRecoveryPassword(accountId, address);
        } catch (RemoteException e) {
        }
        return resultCode;
    }

    @Override
    public Bundle mxVerifyInstalledCertificate(long accountId, String certificateName)
            throws MessagingException {
        Bundle bundle = null;
        try {
            bundle = getService().mxVerifyInstalledCertificate(accountId, certificateName);
        } catch (RemoteException e) {
        }
        return bundle;
    }
}
