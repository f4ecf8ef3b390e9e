/*
 * Resolves a list of recipient addresses against the server and collects, per queried address, its
 * status and any matched recipients with their certificates. The constructor turns the addresses
 * into To elements and fixes the request options. makeupEASCommand wraps those elements and
 * options into a ResolveRecipients command. handleResponse then reads the parsed reply into
 * ResolveRecipientsData entries that getAddressCheckResult exposes. The nested data classes copy
 * element values and turn absent elements into 0 or an empty string, so callers never see nulls in
 * those fields.
 */
package com.rentebex.eas.engine.job;

import android.content.Context;
import android.util.Log;

import com.rentebex.eas.Exceptions;
import com.rentebex.eas.LogWriter;
import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.EASRequest;
import com.rentebex.eas.engine.protocol.client.request.RequestResolveRecipients;
import com.rentebex.eas.engine.protocol.client.response.EASResponse;
import com.rentebex.eas.engine.protocol.client.response.ResponseResolveRecipients;
import com.rentebex.eas.engine.protocol.command.CommandResolveRecipients;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.ResolveRecipients.CertificateElement;
import com.rentebex.eas.engine.protocol.namespace.ResolveRecipients.CertificateRetrievalElement;
import com.rentebex.eas.engine.protocol.namespace.ResolveRecipients.CertificatesElement;
import com.rentebex.eas.engine.protocol.namespace.ResolveRecipients.MaxAmbiguousRecipientsElement;
import com.rentebex.eas.engine.protocol.namespace.ResolveRecipients.MaxCertificatesElement;
import com.rentebex.eas.engine.protocol.namespace.ResolveRecipients.MiniCertificateElement;
import com.rentebex.eas.engine.protocol.namespace.ResolveRecipients.OptionsElement;
import com.rentebex.eas.engine.protocol.namespace.ResolveRecipients.RecipientElement;
import com.rentebex.eas.engine.protocol.namespace.ResolveRecipients.ResolveRecipientsElement;
import com.rentebex.eas.engine.protocol.namespace.ResolveRecipients.ResponseElement;
import com.rentebex.eas.engine.protocol.namespace.ResolveRecipients.StatusElement;
import com.rentebex.eas.engine.protocol.namespace.ResolveRecipients.ToElement;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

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

public class JobResolveRecipient extends Job {
	/**
	 * Snapshot of one matched recipient. The constructor reads the address and display name, using
	 * an empty string when either is absent, and builds one CertificateData per Certificates
	 * element, so certificates is an empty list rather than null when the element carries none.
	 */
	public static class RecipientData {
		public String emailAddress;
		public String displayName;
		public int type = 0;
		public ArrayList<CertificateData> certificates = null;
		public RecipientData(RecipientElement recipientElement) {
			emailAddress = stringElementValueOf(recipientElement.mEmailAddress);
			displayName = stringElementValueOf(recipientElement.mDisplayName);
			certificates = new ArrayList<CertificateData>();
			if (recipientElement.mCertificates!=null) {
				for (CertificatesElement certificatesElement : recipientElement.mCertificates) {
					certificates.add(new CertificateData(certificatesElement));
				}
			}
		}
	}
	
	/**
	 * Copy of one Certificates element. Counts and status default to 0 when their elements are
	 * missing, and both string lists are always created, staying empty when the element has no
	 * certificate or mini certificate entries.
	 */
	public static class CertificateData {
		public int certificateCount;
		public int recipientCount;
		public int status;
		public ArrayList<String> certificate = null;
		public ArrayList<String> miniCertificate = null;
		public CertificateData(CertificatesElement certificatesElement) {
			// A count element whose text is not a whole number makes Integer.valueOf throw
			// NumberFormatException out of this constructor.
			certificateCount = integerElementValueOf(certificatesElement.mCertificateCount);
			recipientCount = integerElementValueOf(certificatesElement.mRecipientCount);
			status = enumElementValueOf(certificatesElement.mStatus);
			certificate = new ArrayList<String>();
			if (certificatesElement.mCertificate!=null) {
				for (CertificateElement certificateElement : certificatesElement.mCertificate) {
					certificate.add(stringElementValueOf(certificateElement));
				}
			}
			miniCertificate = new ArrayList<String>();
			if (certificatesElement.mMiniCertificate!=null) {
				for (MiniCertificateElement miniCertificateElement : certificatesElement.mMiniCertificate) {
					miniCertificate.add(stringElementValueOf(miniCertificateElement));
				}
			}
		}
	}
	
	/**
	 * Result for one queried address. handleResponse always sets status and to, while
	 * recipientCount and recipients stay 0 and empty unless that address resolved with SUCCESS;
	 * the package-private constructor keeps creation inside this package.
	 */
	public static class ResolveRecipientsData {
		public int status = 0;
		public String to = null;
		public int recipientCount = 0;
		public ArrayList<RecipientData> recipients = new ArrayList<RecipientData>();

		ResolveRecipientsData() {}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	private ArrayList<ToElement> mToElements = new ArrayList<ToElement>();
	private final CertificateRetrievalElement certificateRetrieval;
	private final int maxAmbiguousRecipient;
	private final int maxCertificate;
	private final ArrayList<ResolveRecipientsData> mResolveRecipients;

	/**
	 * Each address becomes one To element, in list order, and is written to the Android log.
	 * MaxCertificates is set to the number of addresses (three addresses give 3, an empty list
	 * gives 0 and a request with no To elements), MaxAmbiguousRecipients to 0, and certificate
	 * retrieval to the X509_CERTIFICATE constant.
	 */
	public JobResolveRecipient(Context context,	EASCommandBase.CommandNotifier commandNotifier, ArrayList<String> toAddrs){
		super(context, commandNotifier);
		for (int i = 0; i < toAddrs.size(); i++) {
			mToElements.add(new ToElement(toAddrs.get(i)));
			Log.w("ResolveRecipientJob", toAddrs.get(i));
		}
		certificateRetrieval = CertificateRetrievalElement.X509_CERTIFICATE;
		maxAmbiguousRecipient = 0;
		maxCertificate = toAddrs.size();

		// Filled only by handleResponse; each handled response appends to it and nothing clears
		// it.
		mResolveRecipients = new ArrayList<ResolveRecipientsData>();
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Static utility methods
	private static int enumElementValueOf(EnumerationElement enumElement) {
		// Null-tolerant readers used by the data classes: a missing element maps to 0 or an empty
		// string instead of throwing.
		return enumElement != null? enumElement.enumValue() : 0;
	}
	private static String stringElementValueOf(StringElement stringElement) {
		return stringElement != null? stringElement.value() : "";
	}
	private static int integerElementValueOf(IntegerElement stringElement) {
		// Integer.valueOf parses the element text and the result is unboxed to int, so a
		// non-numeric value throws NumberFormatException.
		return stringElement != null? Integer.valueOf(stringElement.value()) : 0;
	}
	
	/**
	 * Returns the live list, not a copy; it is empty until a successful response has been handled.
	 */
	public ArrayList<ResolveRecipientsData> getAddressCheckResult() {
		return mResolveRecipients;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Implementation
	@Override
	protected EASCommandBase makeupEASCommand(final Properties easProperties)
			throws IllegalArgumentException, EASClientException,
			EASVersionException, PolicyException, MalformedURLException,
			ProtocolException, ClientProtocolException,
			HttpResponseException, SSLException, UnknownHostException,
			SocketException, SocketTimeoutException, InterruptedIOException,
			IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {
		
		// create a ResolveRecipient request
		final OptionsElement options = new OptionsElement(
				certificateRetrieval,
				new MaxCertificatesElement(maxCertificate),
				new MaxAmbiguousRecipientsElement(maxAmbiguousRecipient)
		);
		
		// person elements
		final ResolveRecipientsElement topElement = new ResolveRecipientsElement(mToElements.toArray(new ToElement[0]), options);

		// make up command
		final CommandResolveRecipients command = new CommandResolveRecipients(mContext,
				easProperties, topElement);
		
		// The command carries the To elements in the order the constructor received the addresses,
		// plus the options built from the final fields.
		return command;			
	}

	@Override
	protected int handleResponse(EASRequest request, EASResponse response)
			throws EASResponseException, Exceptions.StorageNotReadyException,
			Exceptions.StorageLowException, EASClientException {
		// A request or response of any other type throws ClassCastException here.
		final RequestResolveRecipients requestResolveRecipients = (RequestResolveRecipients) request;
		final ResponseResolveRecipients responseResolveRecipients = (ResponseResolveRecipients) response;

		Assert.assertNotNull(requestResolveRecipients);
		Assert.assertNotNull(responseResolveRecipients);

		// Logged before the null check, so an empty reply is written to the log as the text null
		// before the exception below.
		Log.i("ResolveRecipientJob", //
				" === ResolveRecipients response body === \n"//
						+ responseResolveRecipients.getTopElement()//
		);
		
		if (responseResolveRecipients.getTopElement() == null) {
			throw new EASResponseException("Empty ResolveRecipients response.");
		}
		
		// A missing top-level status is treated as a malformed reply that throws, so no code is
		// returned for it.
		final StatusElement status = responseResolveRecipients.getStatus();
		if (status == null) {
			throw new EASResponseException("Null ResolveRecipients status.");
		}
		
		// Per-address entries are read only under a top-level SUCCESS; any other status leaves the
		// result list untouched and is only logged.
		if (status == StatusElement.SUCCESS) {
			final ResolveRecipientsElement resolveRecipients = responseResolveRecipients.getTopElement();
			if (resolveRecipients.mResponse!=null) {
				for (ResponseElement responseElement : resolveRecipients.mResponse) {
					// Response entries without a status are skipped entirely, so the result list
					// can be shorter than the list of queried addresses.
					if (responseElement.mStatus!=null) {
						ResolveRecipientsData data = new ResolveRecipientsData();
						data.status = responseElement.mStatus.enumValue();
						data.to = responseElement.mTo!=null?responseElement.mTo.value():"";
						// Recipients are copied only for addresses that resolved with SUCCESS;
						// other entries keep their status and to but have recipientCount 0 and no
						// recipients.
						if (responseElement.mStatus==StatusElement.SUCCESS) {
							data.recipientCount = responseElement.mRecipientCount!=null?Integer.valueOf(responseElement.mRecipientCount.value()):0;
							if (responseElement.mRecipient!=null) {
								for (RecipientElement recipientElement : responseElement.mRecipient) {
									data.recipients.add(new RecipientData(recipientElement));
								}
							}
						}
						mResolveRecipients.add(data);
					}
				}
			}
		} else {
			LogWriter.e("ResolveRecipientJob", "ResolveRecipients failed... " + status);
		}

		// Returns the top-level status code whether or not it was SUCCESS; per-address codes
		// appear only in the result list.
		return status.enumValue();
	}

}
