/*
 * Holds one out-of-office message, built directly by the constructor or read from a response by
 * createInstance. Every part is optional: a field stays null when its child is absent, and the
 * three AppliesTo fields carry meaning only by being null or not. createInstance does not check
 * how many AppliesTo children appear, so it sets each one it finds.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * One out-of-office message; exactly one of the three AppliesTo children says whom it is for.
 */
public final class OofMessageElement extends ContainerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "OofMessage";

	public final AppliesToInternalElement mAppliesToInternal;
	public final AppliesToExternalKnownElement mAppliesToExternalKnown;
	public final AppliesToExternalUnknownElement mAppliesToExternalUnknown;
	public final EnabledElement mEnabled;
	public final ReplyMessageElement mReplyMessage;
	public final BodyTypeElement mBodyType;

	public OofMessageElement(AppliesToInternalElement internal, AppliesToExternalKnownElement externalKnown,
			AppliesToExternalUnknownElement externalUnknown, EnabledElement enabled,
			ReplyMessageElement replyMessage, BodyTypeElement bodyType) {
		// Each part is stored and added as a child in this order, from the three AppliesTo markers
		// to Enabled, ReplyMessage and BodyType.
		mAppliesToInternal = internal; addChild(internal);
		mAppliesToExternalKnown = externalKnown; addChild(externalKnown);
		mAppliesToExternalUnknown = externalUnknown; addChild(externalUnknown);
		mEnabled = enabled; addChild(enabled);
		mReplyMessage = replyMessage; addChild(replyMessage);
		mBodyType = bodyType; addChild(bodyType);
	}

	public static OofMessageElement createInstance(Element e) {
		AppliesToInternalElement internal = null;
		AppliesToExternalKnownElement externalKnown = null;
		AppliesToExternalUnknownElement externalUnknown = null;
		EnabledElement enabled = null;
		ReplyMessageElement reply = null;
		BodyTypeElement bodyType = null;
		for (int i = 0, n = e.getChildCount(); i < n; i++) {
			// Non-element nodes are skipped; a repeated child replaces the earlier one, and
			// unlisted tags are ignored.
			if (e.getType(i) != Element.ELEMENT) continue;
			Element child = (Element) e.getChild(i);
			String name = child.getName();
			// The AppliesTo markers are made directly because their content is never read; the
			// other three parse the child's text through their own createInstance.
			if (name.equals(AppliesToInternalElement.ELEMENT_TAG)) internal = new AppliesToInternalElement();
			else if (name.equals(AppliesToExternalKnownElement.ELEMENT_TAG)) externalKnown = new AppliesToExternalKnownElement();
			else if (name.equals(AppliesToExternalUnknownElement.ELEMENT_TAG)) externalUnknown = new AppliesToExternalUnknownElement();
			else if (name.equals(EnabledElement.ELEMENT_TAG)) enabled = EnabledElement.createInstance(child);
			else if (name.equals(ReplyMessageElement.ELEMENT_TAG)) reply = ReplyMessageElement.createInstance(child);
			else if (name.equals(BodyTypeElement.ELEMENT_TAG)) bodyType = BodyTypeElement.createInstance(child);
		}
		return new OofMessageElement(internal, externalKnown, externalUnknown, enabled, reply, bodyType);
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
}
