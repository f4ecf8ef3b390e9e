package com.rentebex.eas.engine;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import com.android.emailcommon.eas.ExchangeEmailSearchContent;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.Policy;
import com.android.emailcommon.service.ServiceUnavailableException;
import com.android.emailcommon.utility.SSLUtils;
import com.rentebex.eas.Email;
import com.rentebex.eas.Exceptions;
import com.rentebex.eas.LogWriter;
import com.rentebex.eas.engine.job.JobDeviceSettings;
import com.rentebex.eas.engine.job.JobEmailSearch;
import com.rentebex.eas.engine.job.JobOption;
import com.rentebex.eas.engine.job.JobProvision;
import com.rentebex.eas.engine.job.JobSyncFolderHierarchy;
import com.rentebex.eas.engine.job.adapter.EasCommonException;
import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.provider.MailboxUtilities;
import java.io.IOException;
import java.security.cert.CertificateException;

/**
 * Sync service for one EAS account's mailbox; it also receives EASCommandBase notifications.
 */
public class EasSyncService extends AbstractSyncService implements
		EASCommandBase.CommandNotifier {

	public String mHostAddress;
	public String mPassword;
	public Double mProtocolVersionDouble;
	public String mUserName;
	public String mProtocolVersion;
	private boolean mSsl;
	private boolean mTrustSsl;
	private String mClientCertAlias;
	public ContentResolver mContentResolver;

	/**
	 * Runs one server-side search and reports through doOnlineSearchStatusCallback: 36865 at
	 * start, then 36864 with the filled-in info on success, or the failure status with null. If
	 * validation fails or the mailbox row is gone, status keeps its initial 2.
	 */
	private void doOnlineSearch(OnlineSearchEmailRequest req) {
		int status = 2;
		long accountId = mAccount.mId;
		long mailbox = req.mMailboxId;
		ExchangeEmailSearchContent info = req.mInfo;
		try {
			doOnlineSearchStatusCallback(accountId, mailbox, 36865, null);
			if (info.checkValidate()) {
				Mailbox box = Mailbox.restoreMailboxWithId(mContext, mailbox);
				if (box != null) {
					String mailboxId = box.mServerId;
					String query = info.mQuery;
					long startDate = info.mStartDate;
					long endDate = info.mEndDate;
					int startRange = info.mStartRange;
					int endRange = info.mEndRange;
					boolean deepTraversal = info.mDeepTraversal;
					boolean removeLastResultBeforeSearch = info.mRemoveLastResultsBeforeSearch;
					JobEmailSearch emailJob = new JobEmailSearch(mContext, this,
							accountId, new String[] { mailboxId }, query,
							startDate, endDate, deepTraversal, startRange,
							endRange, removeLastResultBeforeSearch);
					status = emailJob.run(mAccount, getAuth(true));
					if (JobEmailSearch.isSuccess(status)) {
						info.mResultStartRange = emailJob.getStartIndex();
						info.mResultEndRange = emailJob.getEndIndex();
						info.mResultTotalCount = emailJob.getTotalCount();
					}
				}
			}
		} catch (IOException e) {
			// I/O failures report -16 and other unexpected exceptions -999; EasCommonException
			// supplies its own code.
			status = -16;
			Email.e(mContext, TAG, "IOException in OnlineSearchEmail");
		} catch (EasCommonException e) {
			status = e.getStatusCode();
			Email.e(mContext, TAG, "EasCommonException in OnlineSearchEmail["
					+ status + "]");
		} catch (Exception e) {
			status = -999;
			Email.e(mContext, TAG, "Exception in OnlineSearchEmail");
		} finally {
			// Report the search result, whatever way the search ended
			if (JobEmailSearch.isSuccess(status)) {
				doOnlineSearchStatusCallback(accountId, mailbox, 36864, info);
			} else {
				doOnlineSearchStatusCallback(accountId, mailbox, status, null);
			}
		}
	}

	/**
	 * Counts the account's mailboxes at the given syncInterval. accountConstraint must hold one
	 * "?" bound to the account id. A null cursor or a zero count gives false; the cursor is closed
	 * before returning.
	 */
	private boolean hasHoldMailbox(String accountConstraint, int syncInterval) {
		String where = accountConstraint + " and syncInterval="
				+ syncInterval;
		Cursor cursor = mContentResolver.query(Mailbox.CONTENT_URI,
				new String[] { "count(*)" }, where,
				new String[] { Long.toString(mAccount.mId) }, null);

		boolean bool;
		if (cursor != null) {

			try {
				if ((cursor.moveToFirst())
						&& (cursor.getLong(0) > 0L)) {
					bool = true;

					return bool;
				}
			} finally {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * With no mailbox of this type, turns off automatic sync and marks the authority not syncable
	 * if it was syncable, then returns false. Otherwise it changes nothing and returns true.
	 */
	private static boolean checkedIsSyncable(Context context,
			long accountKey, android.accounts.Account accountManagerAccount,
			int mailboxType, String authority) {
		boolean isSyncable = true;
		long mailboxId = Mailbox.findMailboxOfType(context, accountKey,
				mailboxType);
		if (mailboxId == -1L) {
			if (ContentResolver.getIsSyncable(accountManagerAccount,
					authority) == 1) {
				ContentResolver.setSyncAutomatically(accountManagerAccount,
						authority, false);
				ContentResolver.setIsSyncable(accountManagerAccount,
						authority, 0);
			}
			isSyncable = false;
		}
		return isSyncable;
	}

	/**
	 * The fields are set before the alias is checked, so they keep the new values even when the
	 * CertificateException is rethrown. fromAlias is called only to check that the alias loads.
	 */
	protected void setConnectionParameters(boolean ssl, boolean trustCertificates,
			String clientCertAlias) throws CertificateException {
		mSsl = ssl;
		mTrustSsl = trustCertificates;
		mClientCertAlias = clientCertAlias;
		if (!TextUtils.isEmpty(mClientCertAlias)) {
			try {
				SSLUtils.KeyChainKeyManager.fromAlias(mContext, clientCertAlias);
			} catch (CertificateException e) {
				Log.e(TAG, "CertificationError " + e.getMessage());
				throw e;
			}
		}
	}

	/**
	 * Runs the account mailbox. It negotiates the protocol and provisioning when needed, rewrites
	 * mailbox sync intervals, then alternates hierarchy syncs and the ping loop until stopped. The
	 * outcome is left in mExitStatus.
	 */
	public void runAccountMailbox() throws IOException {

		com.rentebex.eas.engine.provider.MailboxUtilities
				.checkMailboxConsistency(mContext, mAccount.mId);

		this.mExitStatus = 0;

		try {
			try {
				ExchangeService.callback().syncMailboxListStatus(
						this.mAccount.mId, 36865, 0);
			} catch (RemoteException e) {
				// PIM sync get error
			}

			// A missing sync key is stored as "0" before the first-sync test, so from here on it
			// counts as an initial folder sync.
			if (this.mAccount.mSyncKey == null) {
				mAccount.mSyncKey = "0";
				Email.w(this.mContext, this.TAG, "Account syncKey INIT to 0");
				ContentValues cv = new ContentValues();
				cv.put("syncKey", mAccount.mSyncKey);
				mAccount.update(mContext, cv);
			}
			boolean firstSync = mAccount.mSyncKey.equals("0");
			if (firstSync) {
				Email.w(this.mContext, this.TAG, "Initial FolderSync");
			}

			ContentValues cv = new ContentValues();
			if ((mAccount.mProtocolVersion == null)
					|| (firstSync)
					|| (((System.currentTimeMillis() - this.mMailbox.mSyncTime) > 93600000L))) {

				Email.d(this.mContext, this.TAG, "Determine EAS protocol version");
				try {
					JobOption option = new JobOption(this.mContext,
							this.mUserName, this.mPassword, this.mHostAddress,
							this.mSsl, this.mTrustSsl, this.mClientCertAlias);

					Bundle myBundle = option.run();
					int result = myBundle.getInt("status_code");
					Email.d(this.mContext, this.TAG,
							"OPTIONS response: " + result);
					// Any OPTIONS status other than 1 ends the run: 10 for critical I/O errors or
					// 500, 2 for 401, 1 otherwise.
					if (result != 1) {
						errorLog("OPTIONS command failed; throwing IOException");
						if (EasCommonException.isCriticalIOException(result)
								|| result == 500) {
							this.mExitStatus = 10;
							return;
						}
						if (401 == result) {
							this.mExitStatus = 2;
							return;
						}
						this.mExitStatus = 1;
						return;
					}
					String protocolVersions = myBundle
							.getString("protocol_version");
					String isProvisioned = myBundle
							.getString("use_provision");
					String isSetSetting = myBundle
							.getString("use_setting");
					String isUseFolderSync = myBundle
							.getString("use_ping");
					// Read before setupProtocolVersion runs, so restoreOutboxFolder gets the
					// previous version and a null here marks a first setup.
					String oldProtocolVersion = this.mAccount.mProtocolVersion;
					setupProtocolVersion(
							this,
							myBundle.getString("protocol_version"));

					if ((oldProtocolVersion == null)
							|| (TextUtils.isEmpty(this.mAccount.mSyncKey))
							|| ("0".equals(this.mAccount.mSyncKey))) {

						// A missing or "0" sync key clears the task and note folders before
						// provisioning.
						if ((TextUtils.isEmpty(this.mAccount.mSyncKey))
								|| ("0".equals(this.mAccount.mSyncKey))) {
							JobSyncFolderHierarchy
									.clearTaskAndNoteFolder(
											this.mContext.getContentResolver(),
											this.mAccount.mId,
											this.mAccount.mEmailAddress, 0);
						}

						// Provision
						if ("T".equals(isProvisioned) && (!this.mStop)) {
							try {
								try {
									// The negotiated version is stored on the account before
									// provisioning runs.
									cv.clear();
									cv.put("protocolVersion",
											this.mProtocolVersion);
									this.mAccount.update(this.mContext, cv);

									if (!JobProvision.tryProvision(
											this.mContext, this.mAccount,
											getAuth(true))) {
										Email.d(this.mContext, this.TAG,
												"provision error = "
														+ protocolVersions);
										this.mExitStatus = 4;
										return;
									}
								} catch (Exceptions.RedirectException e) {
									try {
										String redirectAddr = e
												.getRedirectString();
										if (!TextUtils.isEmpty(redirectAddr)) {
											this.mHostAddress = redirectAddr;
											mAccount.updateHostAddress(
													mContext, redirectAddr);
											if (!JobProvision.tryProvision(
													this.mContext,
													this.mAccount,
													getAuth(true))) {
												Email.d(this.mContext,
														this.TAG,
														"provision error = "
																+ protocolVersions);
												this.mExitStatus = 4;
												return;
											}
										}
									} catch (Exceptions.RedirectException e1) {
										String redirectAddr = e1
												.getRedirectString();
										if (!TextUtils.isEmpty(redirectAddr)) {
											this.mHostAddress = redirectAddr;
											mAccount.updateHostAddress(
													mContext, redirectAddr);
											if (!JobProvision.tryProvision(
													this.mContext,
													this.mAccount,
													getAuth(true))) {
												Email.d(this.mContext,
														this.TAG,
														"provision error = "
																+ protocolVersions);
												this.mExitStatus = 4;
												return;
											}
										}
									}
								}
							} catch (EASResponseException e) {
								e.printStackTrace();
								int statusCode = e.getStatusCode();
								LogWriter.e(TAG, "Initialize Error : "
										+ statusCode);
								// 500, 400, 405, -110 and -999 leave mExitStatus at 0, so setup
								// continues. Every other code ends the run with the mapped status.
								switch (statusCode) {
								case 401:
									mExitStatus = 2;
									break;
								case 129:
								case 130:
									mExitStatus = 7;
									break;
								case 500:
									mExitStatus = 0;
									break;
								case 177:
									mExitStatus = 6;
									break;
								case 400:
									mExitStatus = 0;
									break;
								case 405:
									mExitStatus = 0;
									break;
								case -110:
									mExitStatus = 0;
									break;
								case -999:
									mExitStatus = 0;
									break;
								default:
									mExitStatus = 8;
									break;
								}
								if (mExitStatus != 0) {
									return;
								}
							} catch (Exception e) {
								e.printStackTrace();
								LogWriter
										.e(TAG, "Initialize Error : " + e.getMessage());
								mExitStatus = 8;
								return;
							}
						}

						//Set device settings
                        if ((("T".equals(isSetSetting)) && (this.mProtocolVersionDouble.doubleValue() >= 12.0D))
                                && (!this.mStop)) {
                            // SMS support needs protocol 14.0 or above and the account's SMS
                            // option.
                            boolean supportSMS = this.mProtocolVersionDouble.doubleValue() >= 14.0D && this.mAccount.mSyncSMS;
                            new JobDeviceSettings(this.mContext, getAuth(true), supportSMS, true).run();
                        }

						if (!"T".equals(isUseFolderSync)) {
							// Flag 8192 is set only during first setup, when "use_ping" is not
							// "T". The check below clears it whenever a later OPTIONS reports "T".
							this.mAccount.mFlags |= 8192;
						}

					}

					if (true == "T".equals(isUseFolderSync)) {
						// -8193 is ~8192, so only that bit is cleared.
						this.mAccount.mFlags &= -8193;
					}

					cv.clear();
					cv.put("protocolVersion", this.mProtocolVersion);
					// At 12.0 or above, flags 128, 2048, 4096 and 16384 are always set together.
					if (this.mProtocolVersionDouble.doubleValue() >= 12.0D) {
						this.mAccount.mFlags |= 128;
						this.mAccount.mFlags |= 2048;
						this.mAccount.mFlags |= 4096;
						this.mAccount.mFlags |= 16384;
					}
					cv.put("flags", Integer
							.valueOf(this.mAccount.mFlags));
					this.mAccount.update(this.mContext, cv);
					cv.clear();
					cv.put("syncTime",
							Long.valueOf(System.currentTimeMillis()));
					this.mMailbox.update(this.mContext, cv);
					ExchangeService.restoreOutboxFolder(this.mAccount.mId,
							oldProtocolVersion);
				} catch (MessagingException e) {
					throw new IOException();
				}
			}
			// Covers accounts at 12.0 or above that skipped the OPTIONS block but lack the flags;
			// 2048 marks that the set was applied. mProtocolVersionDouble must already be set
			// here, or this throws NullPointerException.
			if ((mProtocolVersionDouble.doubleValue() >= 12.0D)
					&& ((this.mAccount.mFlags & 2048) == 0)){
				cv.clear();

				this.mAccount.mFlags |= 128;
				this.mAccount.mFlags |= 2048;
				this.mAccount.mFlags |= 4096;
				this.mAccount.mFlags |= 16384;
				cv.put("flags", Integer
						.valueOf(this.mAccount.mFlags));
				this.mAccount.update(this.mContext, cv);
			}

			String syncKey = this.mAccount.mSecuritySyncKey;
			if (TextUtils.isEmpty(syncKey)) {
			}

			boolean forceRunHierarchyFolderSync = false;
			boolean forceReloadFolderList = false;

			// Pending refresh requests for this account
			ExchangeService.RefreshFolder refreshInfo = ExchangeService.getRefreshInfoAndClearByAccountId(mAccount.mId);
			if (refreshInfo != null) {
				forceRunHierarchyFolderSync = refreshInfo.refreshFolderHierarchy;
                forceReloadFolderList = refreshInfo.refreshFolders;
			}

			android.accounts.Account accountManagerAccount = new android.accounts.Account(
					mAccount.mEmailAddress, "com.android.exchange");

			boolean tasksSyncable = ContentResolver.getSyncAutomatically(
					accountManagerAccount, "com.motorola.blur.tasks.provider");
			boolean notesSyncable = ContentResolver.getSyncAutomatically(
					accountManagerAccount, "com.rentebex.eas.providers.notes");
			boolean calendarSyncable = ContentResolver.getSyncAutomatically(
					accountManagerAccount, "com.android.calendar");
			boolean contactsSyncable = ContentResolver.getSyncAutomatically(
					accountManagerAccount, "com.android.contacts");
			boolean emailSyncable = ContentResolver.getSyncAutomatically(
					accountManagerAccount, "com.android.email.provider");

			String accountWhere = this.buildWhereInSchedule(emailSyncable, contactsSyncable , calendarSyncable,
					tasksSyncable, notesSyncable);
			if (this.mAccount.mSyncInterval == -2) {

				cv.clear();
				cv.put("syncInterval", Integer.valueOf(-2));
				// True when at least one of the five authorities syncs automatically; with none,
				// mailbox intervals are left as they are.
				if (1 == (emailSyncable || contactsSyncable || calendarSyncable
						|| tasksSyncable || notesSyncable ? 1
						: 0)) {
					String partWhere = accountWhere;

					// Without a folder reload, mailboxes already at -4 or -2 are not rewritten.
					// With one, every matching mailbox is set to -2.
					if (!forceReloadFolderList) {
						partWhere += " AND syncInterval not in (-4,-2)";
					}
					// reset all "held" mailboxes in account
					int count = mContentResolver.update(Mailbox.CONTENT_URI,
							cv, partWhere,
							new String[] { Long.toString(this.mAccount.mId) });
					if (count > 0) {
						Email.i(this.mContext, this.TAG,
								"Push account; set pushable boxes to push...");
					}
				}
				// A mailbox still at -5 forces a hierarchy sync on the first loop pass.
				if (hasHoldMailbox(accountWhere, -5)) {
					forceRunHierarchyFolderSync = true;
				}
			} else if (this.mAccount.mSyncInterval == -3) {

				cv.clear();
				cv.put("syncInterval", Integer.valueOf(-3));

				if (1 == (emailSyncable || contactsSyncable || calendarSyncable
						|| tasksSyncable || notesSyncable ? 1
						: 0)) {
					String partWhere = accountWhere;

					if (!forceReloadFolderList) {
						partWhere += " AND syncInterval not in (-7,-3)";
					}
					// reset all "held" mailboxes in account
					int count = mContentResolver.update(Mailbox.CONTENT_URI,
							cv, partWhere,
							new String[] { Long.toString(this.mAccount.mId) });
					if (count > 0) {
						Email.i(this.mContext, this.TAG,
								"Peak account; set peakable boxes to peak...");
					}
				}

				if (hasHoldMailbox(accountWhere, -6)) {
					forceRunHierarchyFolderSync = true;
				}

			}

			if (forceReloadFolderList) {
				ExchangeService.reloadMailboxNotPushSchedule(
						this.mContext, mAccount.mSyncInterval, this.mAccount.mId, mAccount.mEmailAddress, accountWhere);
			}

			boolean skipHierarchy = false;
			long lastHierarchySyncTimeLimit = 0L;
			while (!this.mStop) {
				// Each pass moves mailboxes at -6 to -3 and at -5 to -2. Any such move forces a
				// hierarchy sync.
				cv.clear();
				cv.put("syncInterval", Integer.valueOf(-3));
				int count = mContentResolver.update(Mailbox.CONTENT_URI, cv,
						"accountKey=? and syncInterval=-6",
						new String[] { Long.toString(this.mAccount.mId) });
				if (count > 0) {
					forceRunHierarchyFolderSync = true;
					Email.i(this.mContext, this.TAG,
							"Set peak boxes to peak...");
				}

				cv.clear();
				cv.put("syncInterval", Integer.valueOf(-2));
				count = mContentResolver.update(Mailbox.CONTENT_URI, cv,
						"accountKey=? and syncInterval=-5",
						new String[] { Long.toString(this.mAccount.mId) });
				if (count > 0) {
					forceRunHierarchyFolderSync = true;
					Email.i(this.mContext, this.TAG,
							"Set push/hold boxes to push...");
				}

				MailboxUtilities.checkMailboxConsistency(mContext,
						this.mAccount.mId);

				if ((this.mAccount.mSyncKey == null)
						|| ("0".equals(this.mAccount.mSyncKey))) {
					forceRunHierarchyFolderSync = true;
				}

				if ((lastHierarchySyncTimeLimit > 0L)
						&& (System.currentTimeMillis() > lastHierarchySyncTimeLimit)) {
					skipHierarchy = false;
				}

				// The initial folder sync runs regardless of the auto-sync settings
				boolean checkAutoSync = true;
				if ((TextUtils.isEmpty(this.mAccount.mSyncKey))
						|| ("0".equals(this.mAccount.mSyncKey))) {
					checkAutoSync = false;
				}

				// The loop ends when auto-sync is off, except during the initial sync, or when a
				// needed hierarchy sync fails.
				if ((checkAutoSync
						&& (!ExchangeService.canAutoSync(this.mAccount) || !ContentResolver
								.getMasterSyncAutomatically()))
						|| ((!skipHierarchy || forceRunHierarchyFolderSync)
								&& !runFolderHierarchy(forceRunHierarchyFolderSync))) {
					return;
				}
				// After a hierarchy sync, later passes skip it for 2390000 ms (39 min 50 s) unless
				// one is forced. The time check at the top of the loop re-enables it once that
				// time has passed.
				lastHierarchySyncTimeLimit = System.currentTimeMillis() + 2390000L;
				forceRunHierarchyFolderSync = false;
				skipHierarchy = true;

				try {
					ExchangeService.callback().syncMailboxListStatus(
							this.mAccount.mId,
							exitStatusToServiceStatus(this.mExitStatus),
							0);
				} catch (RemoteException e) {
					// PIM sync get error
				}

				syncKey = this.mAccount.mSecuritySyncKey;
				if (!TextUtils.isEmpty(syncKey)) {
					try {
						Policy policy = Policy.restorePolicyWithId(
								this.mContext, this.mAccount.mPolicyKey);
						if ((policy != null)
								&& (!SecurityPolicyDelegate.isActive(
										this.mContext, policy))) {
							Log.e(this.TAG, "reset security!!");
							resetSecurityPolicies();
						}
					} catch (ServiceUnavailableException e) {
						Thread thread = Thread.currentThread();
						String sts = null;
						if (thread != null) {
							Thread.State state = thread.getState();
							if (state != null) {
								sts = state.toString();
							}
						}
						if (TextUtils.isEmpty(sts)) {
							sts = "unknown";
						}
						Email.errorLog(this.mContext, this.TAG,
								"Exception in isActive("
										+ sts + "), stop : "
										+ this.mStop, e);
					}
				}


				// The thread name is restored however the ping loop exits.
				String oldThreadName = Thread.currentThread().getName();
				try {
					this.runPingLoop();
				} catch (StaleFolderListException e) {
					Email.i(this.mContext, this.TAG,
							"Ping interrupted; folder list requires sync...");
					Log.i(this.TAG, "ping.stop(stale folderList)");
					forceRunHierarchyFolderSync = true;
				} catch (IllegalHeartbeatException e) {
					Log.i(this.TAG, "ping.stop(heartbeat)");
					int heartbeat = e.mLegalHeartbeat;
					this.pingHeartbeatReset(heartbeat);
				} catch (SecurityException e) {
					Log.i(this.TAG, "ping.stop(security exception)");
					this.mExitStatus = 4;
					return;
				} catch (IOException e) {
					String message = (e != null) ? e.getMessage() : null;
					boolean hasMessage = (message != null) ? true : false;
					ExchangeService
							.failOverToPollWhenPushFaileds(this.mAccount.mId,
									10, false);

					if ((hasMessage)
							&& (message.contains("CRITICAL_ERROR"))) {
						this.mExitStatus = 10;
						return;
					}

					throw e;
				} finally {
					Thread.currentThread().setName(oldThreadName);
				}
			}

			return;

		} catch (IOException e) {
			// The end status 36864 is reported only when not stopping; the exception is always
			// rethrown.
			if (!this.mStop) {
				try {
					ExchangeService.callback().syncMailboxListStatus(
							this.mAccount.mId, 36864, 0);
				} catch (RemoteException e1) {
					// PIM sync get error
				}
			}
			throw e;
		}
	}

}
