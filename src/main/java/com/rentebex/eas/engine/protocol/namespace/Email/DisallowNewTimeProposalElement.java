/*
 * Holds the integer value of the DisallowNewTimeProposal element in the Email target namespace. It
 * is read from a kXML DOM element and written back into request XML only for protocol 14.0 and
 * later.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class DisallowNewTimeProposalElement extends IntegerElement implements TargetNamespace {
	public final static String ELEMENT_TAG = "DisallowNewTimeProposal";

	public DisallowNewTimeProposalElement(int value) {
		super(value);
	}

	/**
	 * Returns null when the value is null or not an integer. A bad value is only reported on
	 * standard error.
	 */
	private static DisallowNewTimeProposalElement createInstance(String value) {
		DisallowNewTimeProposalElement disallow_new_time_proposal = null;

		if (value != null) {
			try {
				disallow_new_time_proposal = new DisallowNewTimeProposalElement(Integer.parseInt(value));
			} catch (NumberFormatException nfe) {
				System.err.println("Invalid value: " + value);
			}
		}
		return disallow_new_time_proposal;
	}
	
	public static DisallowNewTimeProposalElement createInstance(Element namespace_element) {
		// An element with no children gives an empty string, which fails to parse, so the result
		// is null; otherwise the first child is cast to a String.
		String value = (namespace_element.getChildCount() > 0)? (String)namespace_element.getChild(0) : "";
		
		return createInstance(value);
	}
	
	@Override
	public StringBuffer makeupRequestXML(StringBuffer buffer,
			Namespace current_namespace, Namespace[] declared_namespaces,
			EASVersion version, BaseElement complex_element) {

		// For versions earlier than 14.0 nothing is appended and the given buffer is returned
		// unchanged.
		if (version.compareTo(EASVersion.EAS_14_0) >= 0)
			buffer = super.makeupRequestXML(buffer, current_namespace, declared_namespaces, version,
					complex_element);
		
		return buffer;
	}
	
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

}
