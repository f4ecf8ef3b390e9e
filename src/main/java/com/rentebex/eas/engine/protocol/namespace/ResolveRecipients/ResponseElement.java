/*
 * Parses one Response block into its status, the queried To text, the recipient count and the list
 * of recipients. createInstance scans the children once and passes the results to the private
 * constructor, which stores and registers each part.
 */
package com.rentebex.eas.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class ResponseElement
extends ContainerElement
implements TargetNamespace {

	public final StatusElement mStatus;
	public final ToElement mTo;
	public final RecipientCountElement mRecipientCount;
	public final RecipientElement[] mRecipient;

	private ResponseElement(
		StatusElement status,
		ToElement to,
		RecipientCountElement recipientCount,
		RecipientElement[] recipient) {
	    
		mStatus = status; addChild(status);
		mTo = to; addChild(to);
		mRecipientCount = recipientCount; addChild(recipientCount);
		mRecipient = recipient; addChild(recipient);
	}

	/**
	 * A missing single-valued tag leaves its field null, repeated tags keep the last one, and
	 * unknown tags are skipped.
	 */
	public static ResponseElement createInstance(Element element) {
		StatusElement status = null;
		ToElement to = null;
		RecipientCountElement recipientCount = null;
		Vector<RecipientElement> recipients = new Vector<RecipientElement>();
		int j = element.getChildCount();
		for (int i = 0; i < j; i++) {
			Element child = (Element) element.getChild(i);
			String child_tag = child.getName();
			if (child_tag.equals("Status")) {
				status = StatusElement.createInstance(child);
			} else if (child_tag.equals("To")) {
				to = ToElement.createInstance(child);
			} else if (child_tag.equals("RecipientCount")) {
				// RecipientCountElement.createInstance returns null for non-numeric text, so
				// mRecipientCount can be null even when the tag is present.
				recipientCount = RecipientCountElement.createInstance(child);
			} else if (child_tag.equals("Recipient")) {
				// Recipients are kept in document order, and the array is empty when there are
				// none.
				recipients.add(RecipientElement.createInstance(child));
			}
		}
		return new ResponseElement(
			status,
			to,
			recipientCount,
			recipients.toArray(new RecipientElement[0]));
	}

	public Namespace targetNamespace() { return(TARGET_NAMESPACE); }

	public String tagName() { return("Response"); }
}
