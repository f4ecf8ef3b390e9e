/*
 * Parses a Certificates block into its status, two counts and the lists of mini and full
 * certificates. createInstance walks the children once, and the private constructor stores each
 * part in a field and registers it as a child in the same order.
 */
package com.rentebex.eas.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class CertificatesElement
extends ContainerElement
implements TargetNamespace {

	public final StatusElement mStatus;
	public final CertificateCountElement mCertificateCount;
	public final RecipientCountElement mRecipientCount;
	/**
	 * When built by createInstance this array and mCertificate are never null: a block with no
	 * matching tags gives an empty array, because toArray is given a zero-length array.
	 */
	public final MiniCertificateElement[] mMiniCertificate;
	public final CertificateElement[] mCertificate;

	private CertificatesElement(
		StatusElement status,
		CertificateCountElement certificateCount,
		RecipientCountElement recipientCount,
		MiniCertificateElement[] miniCertificate,
		CertificateElement[] certificate) {
	    
		mStatus = status; addChild(status);
		mCertificateCount = certificateCount; addChild(certificateCount);
		mRecipientCount = recipientCount; addChild(recipientCount);
		mMiniCertificate = miniCertificate; addChild(miniCertificate);
		mCertificate = certificate; addChild(certificate);
	}

	/**
	 * Package-private; RecipientElement.createInstance calls it once for each Certificates child
	 * of a recipient.
	 */
	static CertificatesElement createInstance(Element element) {
		StatusElement status = null;
		CertificateCountElement certificateCount = null;
		RecipientCountElement recipientCount = null;
		Vector<MiniCertificateElement> miniCertificates = new Vector<MiniCertificateElement>();
		Vector<CertificateElement> certificates = new Vector<CertificateElement>();
		int j = element.getChildCount();
		for (int i = 0; i < j; i++) {
			// Each child is cast to Element, so the block is expected to hold only element nodes,
			// not text nodes.
			Element child = (Element) element.getChild(i);
			String child_tag = child.getName();
			// Single-valued tags keep the last occurrence, a missing one stays null, and tags with
			// any other name are skipped.
			if (child_tag.equals("Status")) {
				status = StatusElement.createInstance(child);
			} else if (child_tag.equals("CertificateCount")) {
				certificateCount = CertificateCountElement.createInstance(child);
			} else if (child_tag.equals("RecipientCount")) {
				recipientCount = RecipientCountElement.createInstance(child);
			} else if (child_tag.equals("MiniCertificate")) {
				// Repeating tags are collected in document order, so two MiniCertificate children
				// give a two-entry array.
				miniCertificates.add(MiniCertificateElement.createInstance(child));
			} else if (child_tag.equals("Certificate")) {
				certificates.add(CertificateElement.createInstance(child));
			}
		}
		return new CertificatesElement(
			status,
			certificateCount,
			recipientCount,
			miniCertificates.toArray(new MiniCertificateElement[0]),
			certificates.toArray(new CertificateElement[0]));
	}

	public Namespace targetNamespace() { return(TARGET_NAMESPACE); }

	public String tagName() { return("Certificates"); }
}
