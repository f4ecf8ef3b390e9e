/*
 * Represents the GetChanges flag of a Sync collection, and serializes it in two ways depending on
 * the protocol version being written.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

public final class GetChangesElement extends BooleanElement implements
		TargetNamespace {

	private GetChangesElement(boolean value) {
		super(value);
	}
	public static GetChangesElement createInstance(
					boolean value
					) {

		return new GetChangesElement(value);
	}
	
	@Override
	public StringBuffer makeupRequestXML(StringBuffer sb, Namespace defaultNamespace, Namespace[] nsDeclare,
			EASVersion easVersion, BaseElement parent) {
		final Namespace myDefaultNamespace = defaultNamespace;
		// From 12.1 on, the inherited boolean serialization is used. Below 12.1 the element is
		// written as an empty tag only when the inherited mValue is true. For example, version
		// 12.0 with false appends nothing and returns sb unchanged.
		if (easVersion.compareTo(EASVersion.EAS_12_1) >= 0) {
			sb = super.makeupRequestXML(sb, myDefaultNamespace, nsDeclare, easVersion, parent);
		} else if (mValue) {
			sb.append("<");
			sb.append(this.fullName(myDefaultNamespace));
			sb.append("/>");
		}

		return sb;
	}
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "GetChanges";
	}

}
