/*
 * Runs one Exchange ActiveSync command for a subclass and recovers from the failures the server
 * can cause. run asks the subclass for a command through makeupEASCommand, and runInternal sends
 * it with the shared notifier and hands the reply to the subclass's handleResponse, whose int
 * becomes the result. On a policy failure the policy key is taken from the stored account or
 * provisioning is run, the key goes into the shared Properties as X-MS-PolicyKey, and the command
 * is rebuilt and sent once more. Other failures are resent once unless isTrySyncAtException
 * refuses, a redirect only saves the new host, and failures of type Exception leave as
 * EasCommonException.
 */
package com.rentebex.eas.engine.job;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.emailcommon.provider.Account;
import com.rentebex.eas.Email;
import com.rentebex.eas.Exceptions;
import com.rentebex.eas.engine.job.adapter.EasCommonException;
import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.ProvisionException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.CanceledRequestException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.EASRequest;
import com.rentebex.eas.engine.protocol.client.response.EASResponse;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.AirSync.SyncKeyElement;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.net.ssl.SSLException;

import junit.framework.Assert;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public abstract class Job
{
    private final static String TAG = Job.class.getSimpleName();
    protected final Context mContext;
    /**
     * Passed to every sendCommand call, including the resend after provisioning or after a
     * failure.
     */
    protected EASCommandBase.CommandNotifier mNotifier;
    protected boolean mCanceled;
    
    /**
     * Package-private, so only job classes in this package can extend Job.
     */
    Job(Context context, EASCommandBase.CommandNotifier notifier)
    {
        mContext = context;
        mNotifier = notifier;
        mCanceled  = false;
    } 
    
    /** rebuild the command for a second run when a job has not finished at the first run.**/
    private EASCommandBase<EASRequest, EASResponse> prepareCommand(Properties prop) throws IllegalArgumentException, EASClientException,
    EASVersionException, PolicyException, MalformedURLException, ProtocolException,
    ClientProtocolException, HttpResponseException, SSLException, UnknownHostException,
    SocketException, SocketTimeoutException, InterruptedIOException, IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException
    {
        // The subclass gets the same prop the recovery code has just written into, such as a new
        // X-MS-PolicyKey, so the rebuilt command is made from the updated values.
        return makeupEASCommand(prop);
    }
    
    /**
     * Subclasses return true to take the other provisioning path in runInternal: a full
     * JobProvision run and acknowledgement instead of the stored-key check and tryProvision.
     */
    protected boolean isIgnorePolicy()
    {
        return false;
    }

    /**
     * Returns the int from handleResponse, or 1 when a redirect was handled and nothing was
     * resent. At most one resend happens, after provisioning or after a retryable failure, and a
     * failure of that resend is wrapped, not retried again.
     */
    protected int runInternal(Account account, Properties prop, EASCommandBase<? extends EASRequest, ? extends EASResponse> command) 
    	throws EasCommonException
    {
        int ret = 1;
        try
        {
            // The cast is unchecked; a null command fails the JUnit assertion with an Error, which
            // is not an Exception and so passes every catch below and the one in run.
            EASCommandBase<EASRequest, EASResponse> base = (EASCommandBase<EASRequest, EASResponse>) command;
            Assert.assertNotNull(base);
            // sendCommand runs first, so a protocol exception skips handleResponse and lands in
            // the catches below, ordered so that policy, redirect, HTTP and cancel failures never
            // reach the generic resend branch.
            ret = handleResponse(base.getRequest(), base.sendCommand(null, mNotifier));
        }
        catch (PolicyException PolicyE)
        {
            try
            {
                if (!isIgnorePolicy())
                {
                    // A policy failure for a job run without an account is not provisioned; the
                    // exception is wrapped by this branch's catch at the end.
                    if(account == null)
                        throw new EASClientException("account must is not null");

                    Account newAccount;
                    //make sure only one thread can enter the following logic.
                    synchronized(Job.class)
                    {
                        // Reloads the stored copy of the account so the key this job holds can be
                        // compared with a key another thread may already have saved.
                        newAccount = Account.restoreAccountWithId(mContext, account.mId);
                        if (newAccount == null)
                        {
                            throw new ProvisionException("Provision failed..." + ret);
                        }
                        
                        String savedKey = getPolicyKey(account);  //the policy security key of parameter account
                        String newKey = getPolicyKey(newAccount); //the policy security key of new a Account is from database 
                        if (!TextUtils.equals(savedKey, newKey))
                        {
                            // the policy security key of last sync Account(savedKey) and the new Acccount from database(newKey) is not match.
                            // we should use the newKey update the current account's securityKey.
                            if (newKey.equals("0"))
                            {
                                // getPolicyKey turns an empty key into "0", so this means the
                                // stored account has no key: a saved "5" against an empty stored
                                // key gives "5" vs "0" and ends in a ProvisionException.
                                throw new ProvisionException("Provision failed..." + ret);
                            }
                            else
                            {
                                // Takes over the key already stored, so this thread resends with
                                // it instead of provisioning a second time.
                                account.mSecuritySyncKey = newAccount.mSecuritySyncKey;
                                account.mPolicyKey = newAccount.mPolicyKey;
                                // Written into prop so the rebuilt command sends the adopted key.
                                prop.setProperty("X-MS-PolicyKey", getPolicyKey(account));
                            }
                        }
                        else // security key matched just same with New vs Old
                        {
                            Log.e(TAG, "security flags = " + (newAccount.mFlags & 0x20) + ", securityKey=" + newAccount.mSecuritySyncKey);
                            if ((newAccount.mFlags & 0x20) != 0) //flag means the account is on security hold
                            {
                                throw new ProvisionException("Provision failed(SecurityHold)..." + ret);                                    
                            }
                            else
                            {
                                // Keys match, so no newer key was stored since this job read the
                                // account; this thread provisions itself while still holding the
                                // lock.
                                boolean bSuccess = false;
                                try
                                {
                                    bSuccess = JobProvision.tryProvision(mContext, account, prop);
                                }
                                catch(EASResponseException easExecption)
                                {
                                    // Status -109 builds the ProvisionException with its extra
                                    // true argument; any other status builds it without.
                                    if (easExecption.getStatusCode() == -109)
                                               throw new ProvisionException("Provision failed..." + easExecption.getStatusCode(),true); // Have to run manual provision 
                                    
                                    throw new ProvisionException("Provision failed..." + easExecption.getStatusCode());                                    
                                }
                                
                                if (!bSuccess)  // Provision failed
                                {
                                    throw new ProvisionException("Provision failed..." + ret);
                                }
                                else
                                {
                                    // The account's key is read after tryProvision returns, so the
                                    // resend carries the key the account holds at that point.
                                    prop.setProperty("X-MS-PolicyKey", account.mSecuritySyncKey); //policy key
                                }
                            }
                        }
                    }
                }
                else
                {
                    JobProvision jobProvision = new JobProvision(mContext, prop);
                    Bundle bundle = jobProvision.run();
                    // A STATUS_CODE of 1 counts as success; the key returned by
                    // acknowledgeProvision becomes the header for the resend.
                    if(bundle.getInt("STATUS_CODE") != 1)
                    {
                        throw new ProvisionException("Provision failed..." + bundle.getInt("STATUS_CODE"));
                    }
                    else
                    {
                        prop.setProperty("X-MS-PolicyKey", jobProvision.acknowledgeProvision());
                    }
                }
                
                EASCommandBase<EASRequest, EASResponse> commandNew = prepareCommand(prop); // rebuild a command after Provision
                Assert.assertNotNull(commandNew);
                // The result of this resend replaces ret; if it fails, the failure is wrapped by
                // the catch below and not retried.
                ret = handleResponse(commandNew.getRequest(), commandNew.sendCommand(null, mNotifier));
            }
            catch (Exception e1)
            {
                throw toCommonException(e1);
            }
        }
        catch(Exceptions.RedirectException redirectE)
        {
            try
            {
                // Only a non-empty host is saved and the command is not resent, so runInternal
                // returns 1; a null account makes this step fail, and that failure is wrapped.
                String newHost = redirectE.getRedirectString();                 
                if(!TextUtils.isEmpty(newHost))
                {                      
                    account.updateHostAddress(mContext, newHost); // save the new host address to the database.
                }
            }
            catch(Exception e1)
            {
                throw toCommonException(e1);
            }
        	
        }
        catch(HttpResponseException httpE)
        {
        	try
        	{
        		// Rethrown only to pass through toCommonException; HTTP errors are never resent.
        		throw httpE;
        	}
        	catch(Exception e)
        	{
        		throw toCommonException(e);
        	}
        }
        catch(CanceledRequestException cancelE)
        {
        	try
        	{
        		// A canceled request is wrapped the same way and never resent.
        		throw cancelE;
        	}
        	catch(Exception e)
        	{
        		throw toCommonException(e);
        	}
        }
        catch (Exception e)
        {
            try
            {
                e.printStackTrace();
                Email.d(mContext, TAG, "Exception : " + e);
                //Exception, try the command once more.
                if (isTrySyncAtException(e))
                {
                    // do not need to try twice in case of provision failure.
                    if (!(e instanceof ProvisionException))
                    {
                        EasCommonException.throwIfOccuredOutOfMemory(e);

                        // The command is rebuilt from prop rather than reused, and only one resend
                        // is made; a ProvisionException or an exception isTrySyncAtException
                        // rejects is rethrown to the wrapping catch below.
                        EASCommandBase<EASRequest, EASResponse> commandNew = prepareCommand(prop);
                        Assert.assertNotNull(commandNew);
                        ret = handleResponse(commandNew.getRequest(), commandNew.sendCommand(null, mNotifier));
                    }
                    else
                    {
                        throw e;
                    }
                }
                else
                {
                    throw e;
                }
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
                // Same rule as toCommonException: only the direct cause is checked, and an
                // out-of-memory WbxmlException is wrapped in place of the outer exception.
                Throwable t = e1.getCause();
                if (t != null && t instanceof WbxmlException)
                {
                    if (EasCommonException.isOccuredOutOfMemory((WbxmlException)t))
                    {
                        EasCommonException common = new EasCommonException(mContext, TAG, (WbxmlException)t);
                        throw common;
                    }
                }
                EasCommonException common = new EasCommonException(mContext, TAG, e1);

                throw common;
            }
        }
        return ret;
    }

    /** wrap a failure of runInternal, an out of memory in the wbxml parser is reported as it is.**/
    private EasCommonException toCommonException(Exception e)
    {
        e.printStackTrace();
        // Only the direct cause is inspected, so a WbxmlException nested deeper is wrapped inside
        // the outer exception like any other failure.
        Throwable t = e.getCause();
        if (t != null && t instanceof WbxmlException)
        {
            if (EasCommonException.isOccuredOutOfMemory((WbxmlException)t))
            {
                return new EasCommonException(mContext, TAG, (WbxmlException)t);
            }
        }
        return new EasCommonException(mContext, TAG, e);
    }

    private static String getPolicyKey(Account account)
    {
    	// Returns "0" for a null account or an empty key, so TextUtils.equals in runInternal
    	// treats two missing keys as equal.
    	String policyKey = "0";
    	if(account != null)
    	{
    	   String key = account.mSecuritySyncKey;
    	   if(!TextUtils.isEmpty(key))
    	   {
    	       policyKey = key;
    	   }
    	} 
    	
    	return policyKey;
    }
    
    public int run(Account account, Properties prop) throws EasCommonException
    {
    	try
        {
            // Building the command lies outside runInternal's recovery, so a failure here, a
            // PolicyException included, is wrapped at once and never provisioned or retried.
            EASCommandBase<? extends EASRequest, ? extends EASResponse> command = (EASCommandBase<? extends EASRequest, ? extends EASResponse>)makeupEASCommand(prop);
            return runInternal(account, prop, command);
        }
    	catch (EasCommonException e)
    	{
    		// Already wrapped by runInternal; passed on unchanged so it is not wrapped twice.
    		throw e;
    	}
        catch (Exception e)
        {
            e.printStackTrace();
           
            throw new EasCommonException(mContext, TAG, e);
        }
    }
    
    public boolean isTrySyncAtException(Exception e)
    {
        // The default lets runInternal resend once after any generic failure other than
        // ProvisionException; subclasses return false to turn that off.
        return true;
    }
    
    protected interface ResultHandler
    {

    }
    
    protected abstract EASCommandBase<EASRequest, EASResponse> makeupEASCommand(Properties prop) throws IllegalArgumentException, EASClientException,
        EASVersionException, PolicyException, MalformedURLException, ProtocolException, ClientProtocolException,
        HttpResponseException, SSLException, UnknownHostException, SocketException, SocketTimeoutException,InterruptedIOException,
        IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException;
    
    protected abstract int handleResponse(EASRequest request, EASResponse easResponse)
        throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EASClientException;
    
    // 判斷服務器所使用的同步標記是否為初始同步標記
    public static boolean isInitialSyncRequired(SyncKeyElement syncKey)
    {
        // syncKey must not be null, since value() is called on it directly.
        return SyncKeyElement.INITIAL_SYNC_KEY.value().equals(syncKey.value());
    }
    
    public static boolean isInitialSyncRequired(String syncKey)
    {
        // A missing key is treated as needing the initial sync.
        return ((syncKey == null) || SyncKeyElement.INITIAL_SYNC_KEY.value().equals(syncKey));
    }

    /** Reads a command's response element; the jobs that parse one override this. */
    int parseElement(com.rentebex.eas.engine.protocol.namespace.TopLevelElement element)
            throws EASResponseException {
        throw new EASResponseException("No response parser in " + TAG);
    }

    public static boolean isAboveVer14(double protocolVersion) {
        // 14.0 itself counts: 14.0 returns true, 12.1 returns false.
        return protocolVersion >= 14.0;
    }
}
