/*
 * Holds a Tasks Body string that is written to requests only for protocol versions below EAS 12.0
 * and is masked in outlines.
 */
package com.rentebex.eas.engine.protocol.namespace.Tasks;

import com.rentebex.eas.Eas;
import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/** <b>Tasks.Body</b>
 * <p>
 * Body
 * </p>
 * <p>
 * This node defines how to create a <b>Body</b> element.
 */
public final class BodyElement extends StringElement implements TargetNamespace { /* Only serialized before EAS 12.0 */

	private BodyElement(String value) {
		super(value);
	}


	/**
	 * A null value yields no element rather than an empty one.
	 */
	public static BodyElement createInstance(String value) {
		return (value != null) ? (new BodyElement(value)) : null;
	}


	public static BodyElement createInstance(Element element) {
		// An element with no children becomes a Body holding the empty string.
		return createInstance(element.getChildCount() > 0 ? ((String) element.getChild(0)) : "");
	}


	@Override
	public StringBuffer makeupRequestXML(StringBuffer buffer, Namespace defaultNamespace, Namespace[] declaredNamespace, EASVersion version, BaseElement parent) {
		return ( (version.compareTo(EASVersion.EAS_12_0) < 0) ? super.makeupRequestXML(buffer, defaultNamespace, declaredNamespace, version, parent) : buffer );
	}


	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}


	@Override
	public String tagName() {
		return "Body";
	}


	@Override
	public String outline() {
		// The body text never appears in the outline: with VERBOSE_LOG on, a fixed placeholder is
		// returned, otherwise null.
		return (Eas.VERBOSE_LOG ? " ... (omitted) ... " : null);
	}

}
