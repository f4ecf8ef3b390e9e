package com.rentebex.eas.engine.protocol.namespace.ItemOperations;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.EmptyElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

/**
 * MoveAlways is an empty flag element used in the Options of a Move request.
 * It is written only for protocol version 14.0 and later.
 */

public final class MoveAlwaysElement extends EmptyElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "MoveAlways";
	
	/**
	 * Private so instances come only from createInstance, which always returns a fresh object.
	 */
	private MoveAlwaysElement() {}
	
	public static MoveAlwaysElement createInstance() { return new MoveAlwaysElement(); }
	
	@Override
	public StringBuffer makeupRequestXML(StringBuffer buf, Namespace default_ns, Namespace[] ns_declaration, EASVersion eas_version, BaseElement parent) {
		// Below 14.0 the flag is left out entirely, even when the caller put it in Options.
		return (eas_version.compareTo(EASVersion.EAS_14_0) >= 0) ?
			super.makeupRequestXML(buf, default_ns, ns_declaration, eas_version, parent) :
			buf;
	}
	
	@Override
	public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	
	@Override
	public String tagName() { return ELEMENT_TAG; }
}
