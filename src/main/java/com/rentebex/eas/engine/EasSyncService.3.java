package com.rentebex.eas.engine;

import android.content.ContentValues;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.Policy;
import com.rentebex.eas.Email;
import com.rentebex.eas.LogWriter;
import com.rentebex.eas.engine.job.Job;
import com.rentebex.eas.engine.job.JobFetchSMIMEItemOperation;
import com.rentebex.eas.engine.job.JobSMimeFetchSync;
import com.rentebex.eas.engine.job.JobSyncProxy;
import com.rentebex.eas.engine.job.adapter.EasCommonException;
import com.rentebex.eas.engine.job.adapter.FetchJobAdapter;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.smime.NativeSMIME;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class EasSyncService extends AbstractSyncService implements EASCommandBase.CommandNotifier {

	public Double mProtocolVersionDouble;

    /**
     * Fetch S/MIME message
     * @throws IOException
     */
    protected void fetchSMIME(FetchSMIMERequest req, Policy policy) throws IOException {
        NativeSMIME newSMIMEHandler = null;
        boolean smimeResult = false;
		File smimeFile = null;
		// Stays 2 unless a fetch or parse sets it, so every early return and every
		// EasCommonException is reported to the callback as 2.
		int statusCode = 2;

		Email.accountLog(mContext, mAccount, "fetch(smime) has started");
		try {
            doSMIMEStatusCallback(req.mMessageId, 36865, false);
			final EmailContent.Message msg = EmailContent.Message.restoreMessageWithId(mContext, req.mMessageId);
			if (msg == null)
				return;
			
			Mailbox mb = Mailbox.restoreMailboxWithId(mContext, msg.mMailboxKey);
			if (mb == null)
	            return;
			if (mb.mType >= 64)
				return;
			
			smimeFile = NativeSMIME.getSMIMEFile(mContext, mAccount.mEmailAddress, msg.mId);
			// A file already on disk is parsed directly; the server is contacted only when it is
			// missing.
			if (smimeFile == null || !smimeFile.exists()) {
				JobSyncProxy.Configure configuration = new JobSyncProxy.Configure(this, policy, false);

				String fileName = NativeSMIME.getSMIMEFileName(mAccount.mEmailAddress, msg.mId);
				Job job = null;

				// Protocol 12.0 and later use ItemOperations, older servers a Sync fetch
				if (mProtocolVersionDouble >= 12.0) {
					job = new JobFetchSMIMEItemOperation(mContext, this, configuration, mb.mServerId, msg, fileName);
				} else {
					FetchJobAdapter fetchJobAdapter = new FetchJobAdapter(mb, this);
					
					String syncKey = fetchJobAdapter.getSyncKey();
					
					job = new JobSMimeFetchSync(mContext, this, syncKey, mb.mServerId, msg, fileName);
				}
						
				try {
					statusCode = job.run(mAccount, getAuth(true));
	
					if (statusCode != 1)
						LogWriter.e(TAG, "Sync failed[SMIME Fetch]... " + statusCode);
	
					// Checked again because a failed job may leave no file, in which case the
					// parse is skipped and the job's status is reported.
					smimeFile = NativeSMIME.getSMIMEFile(mContext, mAccount.mEmailAddress, msg.mId);					
				} catch (EasCommonException e) {
					LogWriter.e(TAG, "Sync failed[SMIME Fetch]... " + e.getStatusCode());
				} 
			} 
			
			if (smimeFile != null && smimeFile.exists()) {
				boolean isAttachSaved = true;
				if(!policy.mDontAllowAttachments)
					isAttachSaved=true;
				else
					isAttachSaved=false;
				newSMIMEHandler = new NativeSMIME(mContext, mAccount, msg, isAttachSaved);
				
				InputStream is = new FileInputStream(smimeFile);
				try {
					boolean isSupportHtml = getAllowHtmlEmail(policy.mDontAllowHtml, false);
					statusCode = newSMIMEHandler.parse(is, isSupportHtml);
					switch (statusCode) {
					case 1:
					// 1006 also counts as success and is reported as 1.
					case 1006:
						smimeResult = true;
						statusCode = 1;
						break;
					default:
						break;
					}
							
					ContentValues values = new ContentValues();
					// Flags are stored whatever the parse status was.
					values.put("smimeFlags", Integer.valueOf(newSMIMEHandler.getFlags()));
					msg.update(mContext, values);					
				} finally {
					is.close();
				}
			}	
		} catch (final UnsupportedOperationException e) {
			e.printStackTrace();
			statusCode = 1;
		} catch (final NumberFormatException e) {
			e.printStackTrace();
			statusCode = 1;
		} finally {
			// Always runs, so each call that got past the start callback ends with exactly one
			// final callback, even on an early return.
			if (statusCode == 1) {
                doSMIMEStatusCallback(req.mMessageId, 36864, true);
			} else if (statusCode == -106 ||
					statusCode == -107 ) {
				doSMIMEStatusCallback(req.mMessageId, statusCode, true);
			} else {
                doSMIMEStatusCallback(req.mMessageId, statusCode, true);
			}	
			
			// The file is deleted only after a successful parse, so a failed parse keeps it and
			// the next call skips the download.
			if (smimeResult && smimeFile != null)
				smimeFile.delete();
			Email.accountLog(mContext, mAccount, "fetch(smime) has finished, statusCode :" + statusCode);
		}
	}
}
