/*
 * Holds a UserAgent string in the Settings namespace. Factories build it from a plain string or
 * from a kxml2 DOM element. makeupRequestXML writes it into request XML only when the version is
 * at least EAS_14_0.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class UserAgentElement extends StringElement implements
		TargetNamespace {
	public static final String ELEMENT_TAG = "UserAgent";

	public static UserAgentElement createInstance(String value) {
		UserAgentElement obj;
		// A null value gives a null result rather than an element, so callers must check before
		// use.
		if (value != null) {
			obj = new UserAgentElement(value);
		} else {
			obj = null;
		}
		return obj;
	}

	public static UserAgentElement createInstance(Element element) {
		// An element with no children becomes an empty string, so this path never returns null.
		// The first child is cast to String.
		return createInstance(element.getChildCount() > 0 ? (String) element
				.getChild(0) : "");
	}

	private UserAgentElement(String value) {
		super(value);
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer xml,
			Namespace defaultNamespace, Namespace[] declaredNamespace,
			EASVersion version, BaseElement parentElement) {
		// Older versions get the buffer back unchanged, which leaves the tag out of the request.
		return (version.compareTo(EASVersion.EAS_14_0) >= 0) ? super
				.makeupRequestXML(xml, defaultNamespace, declaredNamespace,
						version, parentElement) : xml;
	}

	@Override
	public Namespace targetNamespace() {
		return Namespace.SETTINGS;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}
}
