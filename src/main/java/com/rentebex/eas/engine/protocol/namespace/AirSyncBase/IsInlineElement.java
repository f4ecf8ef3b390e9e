/*
 * Parses an inline flag from numeric or word text into a boolean element. Unlike its siblings it
 * does not override makeupRequestXML, so no version check is made here.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSyncBase;

import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class IsInlineElement extends BooleanElement implements TargetNamespace {
	
	public IsInlineElement(boolean v) {
		super(v);
	}
	
	public static IsInlineElement createInstance(String v) {
		if(v != null) {
			try {
				// Numbers are tried first: "0" gives false, while "1" or "5" give true.
				boolean vv = (Integer.parseInt(v) != 0);
				return new IsInlineElement(vv);

			} catch(NumberFormatException ex) {
				// Non-numeric text may still be a word, matched without regard to case, so "TRUE"
				// gives true.
				if("false".equalsIgnoreCase(v)) {
					return new IsInlineElement(false);
				} else if("true".equalsIgnoreCase(v)) {
					return new IsInlineElement(true);
				}
				
				// Anything else, including the "" from an empty tag, is logged and gives null.
				System.err.println("Invalid IsInline: " + v);
			}
		}
		
		return null;
	}
	
	public static IsInlineElement createInstance(Element elem) {
		
		String v = "";
		if(elem.getChildCount() > 0) {
			v = (String)elem.getChild(0);
		}
		
		return createInstance(v);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "IsInline";
	}
}
