/*
 * Parses one Recipient block into its type, display name, address, certificate groups and
 * availability. createInstance scans the children once, and the private constructor stores each
 * part and registers it as a child.
 */
package com.rentebex.eas.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class RecipientElement
extends ContainerElement
implements TargetNamespace {

	public final TypeElement mType;
	public final DisplayNameElement mDisplayName;
	public final EmailAddressElement mEmailAddress;
	/**
	 * When built by createInstance this is never null: a recipient without Certificates children
	 * gets an empty array.
	 */
	public final CertificatesElement[] mCertificates;
	public final AvailabilityElement mAvailability;

	private RecipientElement(
		TypeElement type,
		DisplayNameElement displayName,
		EmailAddressElement emailAddress,
		CertificatesElement[] certificates,
		AvailabilityElement availability) {

		mType = type; addChild(type);
		mDisplayName = displayName; addChild(displayName);
		mEmailAddress = emailAddress; addChild(emailAddress);
		mCertificates = certificates; addChild(certificates);
		mAvailability = availability; addChild(availability);
	}

	/**
	 * Package-private; ResponseElement.createInstance calls it for each Recipient child.
	 */
	static RecipientElement createInstance(Element element) {
		TypeElement type = null;
		DisplayNameElement displayName = null;
		EmailAddressElement emailAddress = null;
		Vector<CertificatesElement> certificates = new Vector<CertificatesElement>();
		AvailabilityElement availability = null;
		int j = element.getChildCount();
		for (int i = 0; i < j; i++) {
			// Each child is cast to Element, so only element nodes are expected here.
			Element child = (Element) element.getChild(i);
			String child_tag = child.getName();
			// Single-valued tags keep the last occurrence, a missing one stays null, and unknown
			// tags are skipped.
			if (child_tag.equals("Type")) {
				type = TypeElement.createInstance(child);
			} else if (child_tag.equals("DisplayName")) {
				displayName = DisplayNameElement.createInstance(child);
			} else if (child_tag.equals("EmailAddress")) {
				emailAddress = EmailAddressElement.createInstance(child);
			} else if (child_tag.equals("Certificates")) {
				// Each Certificates child becomes its own element, kept in document order.
				certificates.add(CertificatesElement.createInstance(child));
			} else if (child_tag.equals("Availability")) {
				availability = AvailabilityElement.createInstance(child);
			}
		}
		return new RecipientElement(
			type,
			displayName,
			emailAddress,
			certificates.toArray(new CertificatesElement[0]),
			availability);
	}

	public Namespace targetNamespace() { return(TARGET_NAMESPACE); }

	public String tagName() { return("Recipient"); }
}
