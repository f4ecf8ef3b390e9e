/*
 * Parses an EmailAddresses element into its repeatable SmtpAddress children and a single
 * PrimarySmtpAddress. createInstance walks the children once, gathering addresses in document
 * order, and hands them to the private constructor, which stores both parts and registers them as
 * children.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class EmailAddressesElement extends ContainerElement implements TargetNamespace {
	public final SMTPAddressElement[] mSMTPAddress;
	public final PrimarySmtpAddressElement mPrimarySmtpAddress;

	public static final String ELEMENT_TAG = "EmailAddresses";
	
	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
	
	private EmailAddressesElement(SMTPAddressElement[] smtpAddress, PrimarySmtpAddressElement primarySmtpAddress) {
		mSMTPAddress = smtpAddress;
		addChild(mSMTPAddress);
		
		mPrimarySmtpAddress = primarySmtpAddress;
		addChild(mPrimarySmtpAddress);
	}
	
	public static EmailAddressesElement createInstance(Element e) {
		Vector<SMTPAddressElement> smtpAddrList = new Vector<SMTPAddressElement>();
		PrimarySmtpAddressElement primarySmtpAddr = null;
		
		// Unrecognized child names are skipped; a repeated PrimarySmtpAddress keeps only the last
		// one seen.
		for (int childIndex = 0, childCount = e.getChildCount(); childIndex < childCount; childIndex++) {
			Element child = (Element)e.getChild(childIndex);
			String childName = child.getName();
			if (childName.equals("SmtpAddress")) {
				smtpAddrList.add(SMTPAddressElement.createInstance(child));
			} else if (childName.equals("PrimarySmtpAddress")) {
				primarySmtpAddr = PrimarySmtpAddressElement.createInstance(child);
			}
		}

		// With no SmtpAddress children this yields a zero-length array rather than null.
		return new EmailAddressesElement(
				smtpAddrList.toArray(new SMTPAddressElement[0]), primarySmtpAddr);
	}
}
