/*
 * Holds the DeviceInformation block. For a request it is built by the public constructor from a
 * Set; from a response it is read by createInstance, which keeps only a Status.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * DeviceInformation block: a Set of device properties in a request, a Status in a response.
 */
public final class DeviceInformationElement extends ContainerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "DeviceInformation";

	public final SetElement mSet;
	public final StatusElement mStatus;

	public DeviceInformationElement(SetElement set) {
		this(set, null);
	}

	private DeviceInformationElement(SetElement set, StatusElement status) {
		mSet = set;
		addChild(set);
		mStatus = status;
		addChild(status);
	}

	/** A non-numeric Status is skipped. */
	public static DeviceInformationElement createInstance(Element e) {
		StatusElement status = null;
		for (int i = 0, n = e.getChildCount(); i < n; i++) {
			if (e.getType(i) != Element.ELEMENT) continue;
			Element child = (Element) e.getChild(i);
			// Only Status children with content are read, and any Set in the response is ignored;
			// when there are several, the last numeric one wins.
			if (child.getName().equals("Status") && child.getChildCount() > 0) {
				try {
					// The text is trimmed, so " 1 " gives 1; a failed parse leaves any earlier
					// status in place.
					status = new StatusElement(Integer.parseInt(((String) child.getChild(0)).trim()));
				} catch (NumberFormatException ex) {
				}
			}
		}
		return new DeviceInformationElement(null, status);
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
