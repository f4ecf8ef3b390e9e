/*
 * Groups the request options. The short constructor forwards to the full one, which stores each
 * argument in a field and registers it as a child in field order. It has no parser, so it is only
 * built by client code.
 */
package com.rentebex.eas.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

public final class OptionsElement
extends ContainerElement
implements TargetNamespace {

	public final CertificateRetrievalElement mCertificateRetrieval;
	public final MaxCertificatesElement mMaxCertificates;
	public final MaxAmbiguousRecipientsElement mMaxAmbiguousRecipients;
	public final AvailabilityElement mAvailability;
	public final PictureElement mPicture;

	public OptionsElement(
		CertificateRetrievalElement certificateRetrieval,
		MaxCertificatesElement maxCertificates,
		MaxAmbiguousRecipientsElement maxAmbiguousRecipients) {
		// Passing null for the last two arguments leaves mAvailability and mPicture null in the
		// three-argument form.
		this(certificateRetrieval, maxCertificates, maxAmbiguousRecipients, null, null);
	}

	public OptionsElement(
		CertificateRetrievalElement certificateRetrieval,
		MaxCertificatesElement maxCertificates,
		MaxAmbiguousRecipientsElement maxAmbiguousRecipients,
		AvailabilityElement availability,
		PictureElement picture) {

		// addChild is called in the same order as the fields are declared, so the children are
		// registered in that sequence.
		mCertificateRetrieval = certificateRetrieval; addChild(certificateRetrieval);
		mMaxCertificates = maxCertificates; addChild(maxCertificates);
		mMaxAmbiguousRecipients = maxAmbiguousRecipients; addChild(maxAmbiguousRecipients);
		mAvailability = availability; addChild(availability);
		mPicture = picture; addChild(picture);
	}

	public Namespace targetNamespace() { return(TARGET_NAMESPACE); }

	public String tagName() { return("Options"); }
}
