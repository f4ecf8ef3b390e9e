/*
 * Runs the Exchange ActiveSync provisioning handshake for one account. A first Provision request
 * asks for the WAP provisioning policy. Its response becomes a Policy, plus a stored policy key
 * and remote-wipe flag. A second request then acknowledges that key as full or partial success.
 * run() performs the first phase and reports the outcome in a Bundle; tryProvision() drives run(),
 * applies the policy to the account, handles remote wipe or inactive policies, and acknowledges;
 * canProvision() probes the server and reports a found policy by throwing PolicyException. The
 * instance fields written by the first phase are read by the acknowledgement, and each request is
 * retried once with UseProxy set to "T" after a failure.
 */
package com.rentebex.eas.engine.job;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Policy;
import com.rentebex.eas.Email;
import com.rentebex.eas.Exceptions;
import com.rentebex.eas.LogWriter;
import com.rentebex.eas.engine.ExchangeService;
import com.rentebex.eas.engine.SecurityPolicyDelegate;
import com.rentebex.eas.engine.job.adapter.EasCommonException;
import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.NoSupportPolicyException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.ProvisionException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.response.ResponseProvision;
import com.rentebex.eas.engine.protocol.command.CommandProvision;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.Provision.PoliciesElement;
import com.rentebex.eas.engine.protocol.namespace.Provision.PolicyElement;
import com.rentebex.eas.engine.protocol.namespace.Provision.PolicyKeyElement;
import com.rentebex.eas.engine.protocol.namespace.Provision.PolicyTypeElement;
import com.rentebex.eas.engine.protocol.namespace.Provision.ProvisionElement;
import com.rentebex.eas.engine.protocol.namespace.Provision.RemoteWipeElement;
import com.rentebex.eas.engine.protocol.namespace.Provision.StatusElement;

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

public class JobProvision {
	/**
	 * Log tag, also passed to EasCommonException.handleException when mapping exceptions to status
	 * codes.
	 */
	private final static String TAG = "ProvisionJob";

	/**
	 * Bundle key for run()'s integer result; 1 is success, and other values come from the response
	 * status or from EasCommonException.handleException.
	 */
	public final static String STATUS_CODE = "STATUS_CODE";
	/**
	 * Bundle key set to true by run() when the server reports no policy for the account and no
	 * remote wipe is pending.
	 */
	public final static String NO_POLICY = "NO_POLICY";
	public final static String POLICY_KEY = "POLICY_KEY";

	/**
	 * Policy built by run(), possibly with unsupported entries cleared; stays null if run() stops
	 * early, which tryProvision treats as nothing to apply. canProvision uses a local instead and
	 * leaves this untouched.
	 */
	private Policy policySet = null;
	/**
	 * Remote-wipe request taken from the first response; it makes provisionFinalStep add a wipe
	 * acknowledgement and then throw.
	 */
	private boolean remoteWipe = false;
	/**
	 * True once run() has already sent a partial-success acknowledgement, so acknowledgeProvision
	 * reuses the stored key instead of sending a second one.
	 */
	private boolean provisionPartial = false;
	private final EASCommandBase.CommandNotifier notifier;

	/**
	 * Account label used only in logged response bodies.
	 */
	private String mRequriedAccountName;
	private final Context context;
	private final Properties properties;
	/**
	 * Current policy key. It starts as the caller's value and is replaced by the key from each
	 * response. provisionFinalStep sets it to null when no key element is present.
	 */
	private String policyKey;

	public JobProvision(Context context, EASCommandBase.CommandNotifier notifier,
			Properties properties, String policyKey) {
		this.context = context;
		this.properties = properties;
		this.policyKey = policyKey;
		this.notifier = EASCommandBase.prepareNotifier(notifier);

		final String user = properties.getProperty("User", "unknown");
		final String host = properties.getProperty("Host", "unknown");
		// For User "u" and Host "h" this gives "u/h"; with both properties missing it is
		// "unknown/unknown".
		this.mRequriedAccountName = (user + "/" + host);
	}

	public JobProvision(Context context, Properties properties) {
		// The starting key comes from the X-MS-PolicyKey property and is null when that property
		// is unset.
		this(context, null, properties, properties.getProperty("X-MS-PolicyKey"));
	}

	/**
	 * Reads only the first policy element's key. It stores that key and the remote-wipe flag on
	 * this instance as side effects, then returns a new Policy built from the response.
	 */
	private Policy generatePolicySet(ResponseProvision responseProvision, PolicyElement[] policy) {
		// Get policy key from response
		// We'll save this locally for now, and save it to the Account if the
		// provision is successful (and acknowledged)
		final PolicyKeyElement policyKey = policy[0].mPolicyKey;
		// Without a key element the previously stored key is kept, so the later acknowledgement
		// still sends the old one.
		if (policyKey != null) {
			final String strPolicyKey = policyKey.value();
			setPolicyKey(strPolicyKey);
		}

		// Save away the remote wipe request status
		this.setRemoveWipe(responseProvision.isRemoteWipeRequested());

		// Save away the policies for later use
		final Policy tmp = responseProvision.createPolicy();

		tmp.normalize();

		return tmp;
	}

	/**
	 * Synchronized on the class, so only one account provisions at a time. Returns true when
	 * nothing more is needed or the policy was applied and acknowledged. Returns false for
	 * unsupported policies, remote wipe, inactive policies, a missing key or a RemoteException.
	 * Throws EASResponseException for any other non-1 status from run().
	 */
	public static synchronized boolean tryProvision(Context context, Account account, Properties properties)
			throws Exceptions.RedirectException, EASResponseException {
		int statusCode;

		final JobProvision job = new JobProvision(context, properties);
		try {
			final Bundle bundle = job.run();
			statusCode = bundle.getInt(STATUS_CODE);
			// Status -109 is what run() sets when the policy is unsupported and no partial key was
			// obtained; here it becomes a plain false instead of an exception.
			if (1 != statusCode) {
				Email.w(context, TAG, "!!! Provision Error !!! " + statusCode);
				if (-109 == statusCode)
					return false;
				else
					throw new EASResponseException("Provision Error", statusCode);
			}

			// Check policy set
			if (bundle.containsKey(NO_POLICY) && bundle.getBoolean(NO_POLICY)) {
				// A server with no policy needs no acknowledgement, and the account is left
				// unchanged.
				return true;
			}

			Policy oldPolicy = null;
			// The account's policy id is kept only so attachment settings can be compared after
			// the new policy is acknowledged; 0 or less means none is stored.
			if (account.mPolicyKey > 0) {
				oldPolicy = Policy.restorePolicyWithId(context, account.mPolicyKey);
			}

			final Policy policyToSet = job.getPolicySet();
			if (policyToSet == null) {
				// run() returned 1 without building a policy, so there is nothing to store.
				return true;
			}

			// Skip if the account is no longer valid
			if (!Account.isValidId(context, account.mId)) {
				// The account may have been deleted while the request ran; writing its policy then
				// would touch a row that no longer exists.
				return true;
			}

			// Set the account. This reassigns the policy ID in the account.
			Policy.setAccountPolicy(context, account, policyToSet, null);

			// Report on the policies updated (to notify the UI/user)
			SecurityPolicyDelegate.policiesUpdated(context, account.mId);

			// Logs the whole applied policy through getPolicyDebugInfo.
			Email.w(context, TAG, "!!! POLICY:" + JobProvision.getPolicyDebugInfo(policyToSet));

			// Wipe handling comes before the isActive check, so a wipe runs even when the device
			// does not meet the policy.
			if (job.getRemoteWipe()) {
				Email.w(context, TAG, "!!! Remote wipe request received");

				// Set the account on security hold. This prevents any account
				// changes/sync before the wipe actually happens
				SecurityPolicyDelegate.setAccountHoldFlag(context, account, true);
				// Stops this account's mailbox syncs before acknowledging, so no sync runs between
				// the hold and the wipe.
				ExchangeService.stopNonAccountMailboxSyncsForAccount(account.mId);

				// Acknowledge to server immediately
				try {
					Email.w(context, TAG, "!!! Acknowledging remote wipe to server");
					// Any failure of the acknowledgement is ignored, and the wipe below runs
					// either way.
					job.acknowledgeProvision();
				} catch (Exception e) {
				}

				Email.w(context, TAG, "!!! Executing remote wipe");
				SecurityPolicyDelegate.remoteWipe(context);
				// Returns false so the caller does not treat the account as provisioned.
				return false;
			} else if (!SecurityPolicyDelegate.isActive(context, policyToSet)) {
				Email.w(context, TAG, "!!! isActive return FALSE !!!");
				Email.w(context, TAG, "!!! Provision policiesRequired !!!");
				// The policy is stored but not acknowledged, so the account keeps no new key until
				// the policies are active on the device.
				SecurityPolicyDelegate.policiesRequired(context, account.mId);
				return false;
			} else {
				Email.w(context, TAG, "!!! isActive return TRUE !!!");
				// If run() already sent a partial acknowledgement, this returns the stored key
				// without another request.
				final String policyKey = job.acknowledgeProvision();
				if (policyKey != null) {
					// Attachment flags are recomputed only when an earlier policy exists and
					// either the attachment ban or the size limit differs.
					if (null != oldPolicy)
						if ((oldPolicy.mDontAllowAttachments != policyToSet.mDontAllowAttachments)
								|| (oldPolicy.mMaxAttachmentSize != policyToSet.mMaxAttachmentSize)) {
							Policy.setAttachmentFlagsForNewPolicy(context, account, policyToSet);
						}

					// We've successfully set the device's policies
					Policy.setAccountPolicy(context, account, policyToSet, policyKey);
					// Releases the security hold only after both the policy and its key are saved.
					ExchangeService.releaseSecurityHold(account);

					return true;
				} else {
					// No key means the acknowledgement failed; control falls through to the final
					// return false.
					Email.w(context, TAG, "!!! PolicyKey is none !!!");
				}
			}
		} catch (RemoteException e) {
			Email.w(context, TAG, "!!! Provision RemoteException occured !!!");
			// run() declares RemoteException, and here it ends the attempt with false.
			return false;
		}
		Email.w(context, TAG, "!!! tryProvision unhandled case !!!");
		return false;
	}

	/**
	 * Probes the server without changing any account. Returns 1 when there is no policy, or an
	 * error status for failures. A usable policy always surfaces as a thrown PolicyException, and
	 * an unsupported policy that could not be partially acknowledged as NoSupportPolicyException.
	 */
	public synchronized int canProvision() 
		throws PolicyException, Exceptions.RedirectException, NoSupportPolicyException
	{
		// Stays 1 only on the no-policy return.
		int statusCode = 1;
		try {
			final PolicyTypeElement the_WAP_PROVISIONING_SCHEMA = PolicyTypeElement.WAP_PROVISIONING_SCHEMA;
			final PolicyElement[] policy = { new PolicyElement(null, the_WAP_PROVISIONING_SCHEMA, null) };

			final PoliciesElement policies = new PoliciesElement(policy);
			ProvisionElement pe = new ProvisionElement(policies, null);

			CommandProvision command = new CommandProvision(context, this.getProperties(false),
					pe);

			ResponseProvision response;
			try {
				response = command.<CommandProvision> sendCommand(notifier);
			} catch (Exceptions.RedirectException  e) {
				// A redirect is passed up at once instead of being retried through a proxy.
				throw e;
			} catch (Exception e1) {
				// Any other failure triggers one retry with UseProxy "T"; an exception from the
				// retry goes to the outer handlers.
				command = new CommandProvision(context, getProperties(true), pe);
				response = command.<CommandProvision> sendCommand(notifier);
			}

			Assert.assertNotNull(response);
			LogWriter.p(TAG, 
					" === Provision response body ===  \nAccount:"
							+ mRequriedAccountName + "\nVersion:0.4.16\n",
					response.getTopElement());
			// An empty body is reported as EASResponseException with status 0, which the catch
			// below maps through handleException.
			if (null == response.getTopElement())
				throw new EASResponseException("Empty Provision response.");

			// Then, grab the policy elements
			final PolicyElement[] policies2 = response.getPolicy();
			if (null == policies2 || null == policies2[0]) {
				// Retrieve policies returns null.
				StatusElement status = response.getStatus();
				// The response-level status, or 0 when absent, becomes the returned status code.
				throw new EASResponseException("Null Provision policy.", (status!=null?status.enumValue():0));
			}
			
			// Check for possible case of no policy for this account
			if (policies2[0].mStatus != null
					&& PolicyElement.StatusElement.NO_POLICY.equals(policies2[0].mStatus)) {
				// Unlike run(), this does not look at the remote-wipe flag.
				return statusCode;
			}

			// generatePolicySet must precede the acknowledgement, as the latter
			// uses the policy key and remote wipe flag set by the former
			Policy policySet = this.generatePolicySet(response, policies2);

			// The supported case sends no acknowledgement here; the caller learns of the policy
			// only through the exception.
			if (SecurityPolicyDelegate.isSupported(context, policySet)) {
				// ==== Great, we can support this policy.
				throw new PolicyException("This account has a policy.",policySet);
			} else {
				// ==== Handshake with the server, accepting partial success
				String policyKey = acknowledgePartialProvision();
				// A null key means the partial acknowledgement's final step did not return status
				// 1.
				if (null == policyKey) {
					throw new NoSupportPolicyException();
				} else {
					// The partial acknowledgement has already been sent, so the reported policy is
					// reduced to the supported entries.
					policySet = SecurityPolicyDelegate.clearUnsupportedPolicies(context, policySet);
					throw new PolicyException("This account has a policy.",policySet);
				}
			}
		} catch (PolicyException e) {
			throw e;
		} catch(EASResponseException e) {
			statusCode = e.getStatusCode();
			// Status 0 means the exception carried no server status, so the generic mapping is
			// used instead.
			if (0 == statusCode) {
				statusCode = EasCommonException.handleException(context, TAG, e);
			}
		} catch (NoSupportPolicyException e) {
			throw e;
		} catch (Exceptions.RedirectException e) {
			throw e;
		} catch (Exception e) {
			statusCode = EasCommonException.handleException(context, TAG, e);
		}
		return statusCode;
	}
	
	/**
	 * The returned Bundle holds STATUS_CODE and possibly NO_POLICY. This path also fills
	 * policySet, the key, the wipe flag and provisionPartial for the later acknowledgeProvision
	 * call. Only redirects and RemoteException escape.
	 */
	public Bundle run() throws RemoteException, Exceptions.RedirectException {
		int statusCode = 1;
		final Bundle bundle = new Bundle();
		try {
			final PolicyTypeElement the_WAP_PROVISIONING_SCHEMA = PolicyTypeElement.WAP_PROVISIONING_SCHEMA;
			final PolicyElement[] policy = { new PolicyElement(null, the_WAP_PROVISIONING_SCHEMA, null) };

			final PoliciesElement policies = new PoliciesElement(policy);
			ProvisionElement pe = new ProvisionElement(policies, null);

			CommandProvision command = new CommandProvision(context, this.getProperties(false),
					pe);

			ResponseProvision response;
			try {
				// This first-attempt catch also takes redirects, so a redirect here is retried
				// through the proxy.
				response = command.<CommandProvision> sendCommand(notifier);
			} catch (Exception e1) {
				command = new CommandProvision(context, getProperties(true), pe);
				response = command.<CommandProvision> sendCommand(notifier);
			}

			Assert.assertNotNull(response);
			LogWriter.p(TAG, 
					" === Provision response body ===  \nAccount:"
							+ mRequriedAccountName + "\nVersion:0.4.16\n",
					response.getTopElement());
			if (null == response.getTopElement())
				throw new EASResponseException("Empty Provision response.");

			// Then, grab the policy elements
			final PolicyElement[] policies2 = response.getPolicy();
			if (null == policies2 || null == policies2[0]) {
				// Retrieve policies returns null.
				StatusElement status = response.getStatus();
				throw new EASResponseException("Null Provision policy.", (status!=null?status.enumValue():0));
			}
			// Check for possible case of no policy for this account
			if (policies2[0].mStatus != null
					&& PolicyElement.StatusElement.NO_POLICY.equals(policies2[0].mStatus)
					&& !response.isRemoteWipeRequested()) {
				// A no-policy status that arrives with a wipe request falls through, so
				// tryProvision still reaches its wipe branch.
				bundle.putInt(STATUS_CODE, 1);
				bundle.putBoolean(NO_POLICY, true);
				return bundle;
			}

			// generatePolicySet must precede the acknowledgement, as the latter
			// uses the policy key and remote wipe flag set by the former
			policySet = this.generatePolicySet(response, policies2);

			// See if the required policies are supported on the device
			final boolean bSupported = SecurityPolicyDelegate.isSupported(context, policySet); 
			// Reset on each run so a previous partial result does not skip the next
			// acknowledgement.
			provisionPartial = false;
			if (bSupported) {
				// ==== Great, we can support this policy.
			} else {
				// ==== Handshake with the server, accepting partial success
				String policyKey = acknowledgePartialProvision();
				// A pending remote wipe keeps the flow going even without a key, so tryProvision
				// can still process the wipe.
				if (null == policyKey && !getRemoteWipe()) {
					statusCode = -109;
				} else {
					// Trimming happens only after the server accepted partial success.
					// provisionPartial then makes acknowledgeProvision reuse that key.
					policySet = SecurityPolicyDelegate.clearUnsupportedPolicies(context, policySet);
					provisionPartial = true;
				}
			}
			// Reached with 1 whether the policy is fully supported or partially acknowledged.
			bundle.putInt(STATUS_CODE, statusCode);
			return bundle;
		} catch (Exceptions.RedirectException be) {
			throw be;
		} catch(EASResponseException e) {
			statusCode = e.getStatusCode();
			if (0 == statusCode) {
				statusCode = EasCommonException.handleException(context, TAG, e);
			}
		} catch (Exception e) {
			if (null != e) {
				e.printStackTrace();
			}
			statusCode = EasCommonException.handleException(context, TAG, e);
		}
		// Error paths return the mapped status without NO_POLICY, and policySet may still be null.
		bundle.putInt(STATUS_CODE, statusCode);
		return bundle;
	}

	private void setRemoveWipe(boolean remoteWipeRequested) {
		this.remoteWipe = remoteWipeRequested;
	}

	/**
	 * Builds and sends the acknowledgement. With a key it sends one policy element with SUCCESS,
	 * or PARTIAL_SUCCESS when partialFinal, plus the key. With a null key it clears the stored key
	 * and sends no policies element. It returns 1 unless it throws.
	 */
	private int provisionFinalStep(PolicyKeyElement policyKey, boolean partialFinal,
			boolean remoteWipe) throws HttpResponseException, SocketTimeoutException,
			MalformedURLException, ProtocolException, ClientProtocolException, SSLException,
			UnknownHostException, SocketException, InterruptedIOException, EASClientException,
			EASVersionException, PolicyException, IOException, ProvisionException,
			EASResponseException {
		PoliciesElement policiesElement = null;
		final PolicyTypeElement the_WAP_PROVISIONING_SCHEMA = PolicyTypeElement.WAP_PROVISIONING_SCHEMA;
		final PolicyElement[] policy = { new PolicyElement(null, the_WAP_PROVISIONING_SCHEMA, null) };

		if (policyKey != null) {
			this.setPolicyKey(policyKey.value());

			PolicyElement.StatusElement e = PolicyElement.StatusElement.SUCCESS;
			if (partialFinal) {
				e = PolicyElement.StatusElement.PARTIAL_SUCCESS;
			}
			policy[0] = new PolicyElement(e, the_WAP_PROVISIONING_SCHEMA, policyKey);
			policiesElement = new PoliciesElement(policy);
		} else {
			this.setPolicyKey(null);
		}

		ProvisionElement pe = null;
		// The wipe acknowledgement is carried in the same request as any policy acknowledgement.
		if (remoteWipe) {
			pe = new ProvisionElement(policiesElement, new RemoteWipeElement(
					RemoteWipeElement.StatusElement.SUCCESS));
		} else {
			pe = new ProvisionElement(policiesElement);
		}
		CommandProvision command = new CommandProvision(context, this.getProperties(false), pe);

		ResponseProvision response;
		try {
			// Unlike the first phase, these requests are sent without the notifier.
			response = command.<CommandProvision> sendCommand();
		} catch (Exception e1) {
			command = new CommandProvision(context, getProperties(true), pe);
			response = command.<CommandProvision> sendCommand();
		}
		Assert.assertNotNull(response);

		LogWriter.p(TAG, 
				" === Provision response body ===  \nAccount:"
						+ mRequriedAccountName + "\nVersion:0.4.16\n",
				response.getTopElement());


		// After a wipe acknowledgement the response is only logged. The exception makes
		// acknowledgeProvisionImpl map the result through handleException instead of returning 1.
		if (remoteWipe) {
			throw new ProvisionException("Remote Wipe requested...");
		}

		// Then, grab the policy document
		final PolicyElement[] policies2 = response.getPolicy();

		if (null == policies2 || null == policies2[0]) {
			// Retrieve policies returns null.
			throw new EASResponseException("Null Provision policy.");
		}

		// The server's final key replaces the acknowledged one, and acknowledgeProvisionImpl
		// returns it.
		policyKey = policies2[0].mPolicyKey;
		if (policyKey != null) {
			this.setPolicyKey(policyKey.value());

		} else {
			this.setPolicyKey(null);
		}

		return 1;
	}

	private void setPolicyKey(String policyKey) {
		this.policyKey = policyKey;
	}

	/**
	 * Writes into the shared Properties object rather than a copy, so each request sets UseProxy
	 * explicitly before being built.
	 */
	private Properties getProperties(boolean useProxy) {
		properties.setProperty("UseProxy", useProxy ? "T" : "F");
		return properties;
	}

	public String getPolicyKey() {
		return this.policyKey;
	}

	public Policy getPolicySet() {
		return this.policySet;
	}

	public boolean getRemoteWipe() {
		return this.remoteWipe;
	}

	/**
	 * Always sends a new acknowledgement with PARTIAL_SUCCESS, whatever provisionPartial holds.
	 */
	public String acknowledgePartialProvision() {
		return acknowledgeProvisionImpl(true);
	}

	public String acknowledgeProvision() {
		if (!provisionPartial) {
			return acknowledgeProvisionImpl(false);
		} else {
			Email.w(context, TAG, "acknowledgeProvision(partial) ; policyKey=" + policyKey);
			return policyKey;
		}
	}

	/**
	 * Returns the final key when provisionFinalStep yields 1, else null. Every exception is
	 * converted to a status code instead of being thrown.
	 */
	private String acknowledgeProvisionImpl(boolean partialFianl) {
		int statusCode = 1;

		try {
			statusCode = provisionFinalStep(PolicyKeyElement
					.createInstance(getPolicyKey()), partialFianl, getRemoteWipe());
		} catch (Exception e) {
			statusCode = EasCommonException.handleException(context, TAG, e);
		}
		// Only if the final step is ok, the policy key is returned
		return statusCode == 1 ? getPolicyKey() : null;
	}

	/**
	 * For example, name "PasswordMinLength" and value 4 append "PasswordMinLength:4 ", with a
	 * trailing space as separator.
	 */
	private static void appendPolicy(StringBuilder b, String name, int value) {
		b.append(name);
		b.append(":");
		b.append(value);
		b.append(" ");
	}

	// Generate a string with debug info about the policy
	private static String getPolicyDebugInfo(Policy pl) {
		final StringBuilder b = new StringBuilder();
		b.append("[");
		// Gives "[NONE]" for a null policy. Otherwise boolean fields are written as 1 or 0 and the
		// two application lists as their string forms in brackets.
		if (pl == null) {
			b.append("NONE");
		} else {
			appendPolicy(b, "PasswordMode", pl.mPasswordMode);
			appendPolicy(b, "PasswordMinLength", pl.mPasswordMinLength);
			appendPolicy(b, "PasswordMaxFails", pl.mPasswordMaxFails);
			appendPolicy(b, "PasswordExpirationDays", pl.mPasswordExpirationDays);
			appendPolicy(b, "PasswordHistory", pl.mPasswordHistory);
			appendPolicy(b, "AlphanumericDevicePasswordRequired", pl.mAlphanumericDevicePasswordRequired ? 1
							: 0);
			appendPolicy(b, "PasswordComplexChars", pl.mPasswordComplexChars);
			appendPolicy(b, "PasswordRecoveryEnabled", pl.mPasswordRecoveryEnabled ? 1 : 0);
			appendPolicy(b, "MaxScreenLockTime", pl.mMaxScreenLockTime);
			appendPolicy(b, "RequireRemoteWipe", pl.mRequireRemoteWipe ? 1 : 0);
			appendPolicy(b, "RequireEncryption", pl.mRequireEncryption ? 1 : 0);
			appendPolicy(b, "RequireEncryptionExternal", pl.mRequireEncryptionExternal ? 1 : 0);
			appendPolicy(b, "RequireManualSyncWhenRoaming", pl.mRequireManualSyncWhenRoaming ? 1
					: 0);
			appendPolicy(b, "DontAllowCamera", pl.mDontAllowCamera ? 1 : 0);
			appendPolicy(b, "DontAllowAttachments", pl.mDontAllowAttachments ? 1 : 0);
			appendPolicy(b, "DontAllowHtml", pl.mDontAllowHtml ? 1 : 0);
			appendPolicy(b, "MaxAttachmentSize", pl.mMaxAttachmentSize);
			appendPolicy(b, "MaxTextTruncationSize", pl.mMaxTextTruncationSize);
			appendPolicy(b, "MaxHtmlTruncationSize", pl.mMaxHtmlTruncationSize);
			appendPolicy(b, "MaxEmailLookback", pl.mMaxEmailLookback);
			appendPolicy(b, "MaxCalendarLookback", pl.mMaxCalendarLookback);
			appendPolicy(b, "AllowBluetooth", pl.mAllowBluetooth);
			appendPolicy(b, "DontAllowSimpleDevicePassword", pl.mDontAllowSimpleDevicePassword ? 1
							: 0);
			appendPolicy(b, "DontAllowStorageCard", pl.mDontAllowStorageCard ? 1 : 0);
			appendPolicy(b, "DontAllowUnsignedApplications", pl.mDontAllowUnsignedApplications ? 1
							: 0);
			appendPolicy(b, "DontAllowWiFi", pl.mDontAllowWiFi ? 1 : 0);
			appendPolicy(b, "DontAllowTextMessaging", pl.mDontAllowTextMessaging ? 1 : 0);
			appendPolicy(b, "DontAllowIrDA", pl.mDontAllowIrDA ? 1 : 0);
			appendPolicy(b, "DontAllowDesktopSync", pl.mDontAllowDesktopSync ? 1 : 0);
			appendPolicy(b, "DontAllowBrowser", pl.mDontAllowBrowser ? 1 : 0);
			appendPolicy(b, "DontAllowConsumerEmail", pl.mDontAllowConsumerEmail ? 1 : 0);
			appendPolicy(b, "DontAllowRemoteDesktop", pl.mDontAllowRemoteDesktop ? 1 : 0);
			appendPolicy(b, "DontAllowPop3Imap", pl.mDontAllowPop3Imap ? 1 : 0);
			appendPolicy(b, "DontAllowInternetSharing", pl.mDontAllowInternetSharing ? 1 : 0);
			appendPolicy(b, "RequireEncryptedSMIMEMessages", pl.mRequireEncryptedSMIMEMessages ? 1
					: 0);
			appendPolicy(b, "AllowSMIMESoftCerts", pl.mAllowSMIMESoftCerts ? 1 : 0);
			appendPolicy(b, "AllowSMIMEEncryptionAlgorithmNegotiation",
					pl.mAllowSMIMEEncryptionAlgorithmNegotiation);
			appendPolicy(b, "RequireSignedSMIMEMessages", pl.mRequireSignedSMIMEMessages ? 1 : 0);
			appendPolicy(b, "RequireSignedSMIMEAlgorithm", pl.mRequireSignedSMIMEAlgorithm);
			appendPolicy(b, "RequireEncryptionSMIMEAlgorithm", pl.mRequireEncryptionSMIMEAlgorithm);
			appendPolicy(b, "DontAllowUnsignedInstallationPackages",
					pl.mDontAllowUnsignedInstallationPackages ? 1 : 0);
			b.append("UnapprovedInRomApplicationList:["
					+ pl.mUnapprovedInRomApplicationList + "] ");
			b.append("ApprovedInRomApplicationList:["
					+ pl.mApprovedInRomApplicationList + "]");
		}
		b.append("]");
		return b.toString();
	}	
}
