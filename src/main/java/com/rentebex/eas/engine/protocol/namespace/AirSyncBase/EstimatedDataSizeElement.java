/*
 * Holds an estimated data size as an integer element, parsed from text or from a parsed element's
 * first child, and written only for protocol versions from EAS_12_0 on.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSyncBase;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class EstimatedDataSizeElement extends IntegerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "EstimatedDataSize";

	
	public EstimatedDataSizeElement(int v) {
		super(v);
	}
	
	public static EstimatedDataSizeElement createInstance(String v) {
		if(v != null) {
			try {
				// No trimming is done: "1024" gives 1024, but " 1024", "" or "3000000000", which
				// overflows int, all throw here.
				int vv = Integer.parseInt(v);
				return new EstimatedDataSizeElement(vv);

			} catch(NumberFormatException ex) {
				// A failed parse is logged with the raw text and falls through to return null.
				System.err.println("Invalid EstimatedDataSize: " + v);
			}
		}
		
		return null;
	}
	
	public static EstimatedDataSizeElement createInstance(Element elem) {
		
		String v = "";
		// An empty tag becomes "", which fails the parse, so it is logged and gives null.
		if(elem.getChildCount() > 0) {
			v = (String)elem.getChild(0);
		}
		
		return createInstance(v);
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer b, 
			Namespace default_ns, Namespace[] declared_ns, 
			EASVersion ver, BaseElement parent) {
	
		// Below EAS_12_0 the tag is dropped by returning the buffer unchanged.
		return (ver.compareTo(EASVersion.EAS_12_0) >= 0 ? 
				super.makeupRequestXML(b, default_ns, declared_ns, ver, parent) : b);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "EstimatedDataSize";
	}
}
