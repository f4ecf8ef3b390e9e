/*
 * Represents the empty Partial marker element. It is created only when requested, and it is left
 * out of requests written for protocol versions before 12.1.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.EmptyElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

public final class PartialElement extends EmptyElement implements
		TargetNamespace {

	private PartialElement() {
		super();
	}
	/**
	 * false returns null rather than an element, so no Partial instance exists for a non-partial
	 * sync.
	 */
	public static PartialElement createInstance(final boolean partial) {
		return partial ? new PartialElement() : null;
	}
	
	@Override
	public StringBuffer makeupRequestXML(StringBuffer sb, Namespace defaultNamespace, Namespace[] nsDeclare,
			EASVersion easVersion, BaseElement parent) {
		// Versions before 12.1 append nothing. From 12.1 on, the inherited empty-element
		// serialization writes the tag.
		if (easVersion.compareTo(EASVersion.EAS_12_1) >= 0 ) {
			return super.makeupRequestXML(sb, defaultNamespace, nsDeclare, easVersion, parent);
		}
		return sb;
	}	
	
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "Partial";
	}

}
