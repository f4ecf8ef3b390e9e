package com.rentebex.eas.engine;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.SearchParams;
import com.rentebex.eas.Email;
import com.rentebex.eas.Utils;
import com.rentebex.eas.engine.job.JobDevicePassword;
import com.rentebex.eas.engine.job.JobDeviceSettings;
import com.rentebex.eas.engine.job.JobEmailSearch;
import com.rentebex.eas.engine.job.JobEstimate;
import com.rentebex.eas.engine.job.adapter.EasCommonException;
import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.Settings.DevicePasswordElement;
import java.io.IOException;

public class EasSyncService extends AbstractSyncService
implements EASCommandBase.CommandNotifier {

    public Double mProtocolVersionDouble;
    public String mProtocolVersion;

    protected int doDevicePasswordSettings(Context context, long accountId, String password) throws RemoteException {
        // Returned when the account, its protocol version or the service setup is missing.
        int result = 6;
        if(password == null){
        	Email.d(context, TAG, "password is NULL.");
        	return 3;
        }

        Account acct = Account.restoreAccountWithId(context, accountId);
        if(acct == null || acct.mProtocolVersion == null)return result;

        // The version is parsed outside the try, so a non-numeric value throws
        // NumberFormatException to the caller.
        double protocolVersionDouble = Double.valueOf(acct.mProtocolVersion);
        if (protocolVersionDouble < EASVersion.EAS_12_0.doubleValue()) {
            return 5;
        }

        if(!Utils.isEnoughInternalMemory()){
        	Email.log(TAG, "The internal memory is not enough because sync can't.");
        	return -101;
        }

        EasSyncService service = setupServiceForAccount(context, acct);
        if(service == null) return result;

		// Starts at 2 so that an exception thrown before the job returns a status still yields 2.
		int ret = 2;
		try {
			if(!Utils.isNetworkConnected(context))
				return -12;

			JobDevicePassword job = new JobDevicePassword(context, service, password);
			ret = job.run(acct, service.getAuth(true));
			if (ret == DevicePasswordElement.StatusElement.SUCCESS.enumValue()) {
				result = 1;
			} else if( ret == DevicePasswordElement.StatusElement.PROTOCOL_ERROR.enumValue() ) {
				result = 2;
			} else if( ret == DevicePasswordElement.StatusElement.INVALID_ARGUMENTS.enumValue() ) {
				result = 3;
			} else if( ret == DevicePasswordElement.StatusElement.DENIED_BY_POLICY.enumValue() ) {
				result = 4;
			} else {
				// unknown status codes are passed through unchanged
				result = ret;
			}
		} catch( Exception e ) {
			Email.errorLog(context, TAG, "Exception in Password", e);
			// Falls back to the last raw status: 2 if the job threw before returning, otherwise
			// its unmapped value.
			result = ret;
		}
        return result;
    }

    public static boolean doSMSSync(Context context, long accountId, boolean syncSMS){
    	final String TAG = "doSMSSync";

    	boolean result = false;
    	Account acct = Account.restoreAccountWithId(context, accountId);
    	if(acct == null || acct.mProtocolVersion == null || !Utils.isEnoughInternalMemory()) return result;
        double protocolVersionDouble = Double.valueOf(acct.mProtocolVersion);
        if (protocolVersionDouble < EASVersion.EAS_14_0.doubleValue()) return result;

    	if(!Utils.isEnoughInternalMemory()){
    		Email.log(TAG, "The internal memory is not enough because sync can't.");
    		return result;
    	}

    	EasSyncService service = setupServiceForAccount(context, acct);
        if(service == null) return result;

        try {
        	if( !service.hasConnectivity() )
    	    	return result;

			JobDeviceSettings job = new JobDeviceSettings(context, service.getAuth(true), syncSMS, false);
			Bundle response = job.run();
			if (response != null) {
				// Only status_code 1 counts as success. A null response returns false without
				// logging.
				int statusCode = response.getInt("status_code");
				if(statusCode == 1){
					result = true;
				}else{
					Email.i(context, TAG,"[failed]SMSSync set "+syncSMS);
				}
			}
        } catch( Exception e ) {
			Email.errorLog(context, TAG, "Exception in SMSSync", e);
        }
    	return result;
    }

    protected int doLoadSharedResources(long accountId, long sharedId, String serverId,
			String range, String pathName, String fileName){
    	return 0;
    }

	public void clearRequest() {
		synchronized (mRequestQueue) {
			mRequestQueue.clear();
		}
	}

    public boolean getAllowHtmlEmail(boolean dontAllowHtmlEmail, boolean forceHtml) {
        boolean bDontAllowHtmlEmail = dontAllowHtmlEmail;
        boolean bForceHtml = forceHtml;
        // Type 3 mailboxes set dontAllowHtmlEmail, so the static overload returns false whatever
        // the account says.
        if(mMailbox != null && mMailbox.mType == 3) {
            bDontAllowHtmlEmail = true;
            bForceHtml = false;
        }
        return getAllowHtmlEmail(mAccount, bDontAllowHtmlEmail, bForceHtml);
    }

	/**
	 * With no account, only dontAllowHtmlEmail matters. Otherwise HTML needs the user setting,
	 * forceHtml or mMessageFormat 1, and no dontAllowHtmlEmail.
	 */
	public static boolean getAllowHtmlEmail(Account account, boolean dontAllowHtmlEmail, boolean forceHtml) {
	    boolean bRes = true;

		if(account == null) {
	        if(dontAllowHtmlEmail) {
	            bRes = false;
	        }
		} else {
	        if(!account.mUserAllowHtmlEmail) {
	            bRes = false;
	        }

	        if(!forceHtml && account.mMessageFormat != 1) {
	            bRes = false;
	        }

	        if(dontAllowHtmlEmail) {
	            bRes = false;
	        }
		}

	    return bRes;
	}

	public static int searchMessage(Context context, long accountId
			, SearchParams searchParams
			, long destMailboxId) {
		final String TAG = "searchMessage";

		int offset = searchParams.mOffset;
		int limit = searchParams.mLimit;
		String filter = searchParams.mFilter;

		int nRespLimit = 0;		// total count of matches

		try{
			// Out-of-range paging returns 0 before any server call. The job gets the inclusive end
			// index offset+limit-1, so offset 20 with limit 10 asks for items 20 through 29.
			if( limit < 0 || limit > 100 || offset < 0
				) return 0;

			// Filters shorter than three characters are not searched.
			if( filter == null || filter.length() < 3 ) {
				return 0;
			}

			Account acct = Account.restoreAccountWithId(context, accountId);
			if(acct == null ||acct.mProtocolVersion == null) return 0;

			EasSyncService service = setupServiceForAccount(context, acct);
	        if(service == null) return 0;

        	Mailbox mySearchMailbox = Mailbox.restoreMailboxWithId(context, destMailboxId);
	        if(mySearchMailbox == null) {
				return 0;
	        }
	        // The service is pointed at the destination mailbox and this account before the job is
	        // built, because the job receives the service.
	        service.mMailbox = mySearchMailbox;
	        service.mAccount = acct;

	        long nMailboxId = searchParams.mMailboxId;
	        Mailbox mailbox = Mailbox.restoreMailboxWithId(context, nMailboxId);
	        // A type 8 mailbox is swapped for the account's type 0 mailbox. If none exists, the
	        // search returns 0.
	        if(mailbox != null && mailbox.mType == 8) mailbox = Mailbox.restoreMailboxOfType(context, accountId, 0);
	        if(mailbox == null) return 0;
	        // Types 4, 3 and 8 are never searched, and the count stays 0.
	        if(mailbox.mType != 4 && mailbox.mType != 3 && mailbox.mType != 8) {
        		String  mailboxId = mailbox.mServerId;

    			JobEmailSearch job = new JobEmailSearch(context, service, accountId
    					, new String[]{mailboxId}, filter
    					, -1L, -1L, searchParams.mIncludeChildren, offset, offset+limit-1, false);
    			if(JobEmailSearch.isSuccess(job.run(acct, service.getAuth(true)))) {
    				nRespLimit = job.getTotalCount();
    			}
			}
		} catch (IOException e) {
			Email.e(context, TAG, "IOException in searchMessage");
		} catch (EasCommonException e) {
			int nStatusCode = e.getStatusCode();
			Email.e(context, TAG, "EasCommonException in searchMessage["+nStatusCode+"]");
		} catch (Exception e) {
			Email.e(context, TAG, "Exception in searchMessage");
		} finally {
			try {
				ExchangeService.callback().syncMailboxStatus(destMailboxId, 36864, 100);
			} catch (RemoteException e) {
			}

		}

		return nRespLimit;
	}

	public int getEstimate(int filterId) {
		final String TAG = "getEstimate";
		Mailbox mailbox = mMailbox;
		try {
			JobEstimate job = new JobEstimate(mContext, this, mProtocolVersionDouble, mailbox, filterId);
			int status = job.run(mAccount, getAuth(true));
			// Any status other than 1, or any exception, gives -1.
			if (status == 1)
				return job.getEstimate();
		} catch (IOException e) {
			Email.e(mContext, TAG, "IOException in getEstimate");
		} catch (EasCommonException e) {
			int statusCode = e.getStatusCode();
			Email.e(mContext, TAG, "EasCommonException in getEstimate["+statusCode+"]");
		} catch (Exception e) {
			Email.e(mContext, TAG, "Exception in getEstimate");
		}

		return -1;
	}
}
