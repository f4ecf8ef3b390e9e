/*
 * Carries a Tasks CompressedRTF body as bytes in a BLOBElement, serialized by the superclass only
 * for protocol versions that order before EAS_12_0.
 */
package com.rentebex.eas.engine.protocol.namespace.Tasks;

import android.util.Base64;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BLOBElement;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RTFElement extends BLOBElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "CompressedRTF";

    private RTFElement(byte[] data) {
	super(data);
    }
    
    static public RTFElement createInstance(byte[] data) {
	try {
	    // Base64.DEFAULT wraps lines, so 3 input bytes become 4 characters plus a newline; null
	    // input, or running out of memory while encoding, gives null.
	    return (data != null ? new RTFElement(Base64.encode(data, Base64.DEFAULT)) : null);
	}
	catch (OutOfMemoryError e) 
	{
	    return null;
	}	
	
    }
    
    static public RTFElement createInstance(String data)
    {
	try {
	    // The string's bytes are stored without Base64 encoding, using the platform default
	    // charset; the empty string from a childless element gives an element with zero bytes, not
	    // null.
	    return (data != null ? new RTFElement(data.getBytes()) : null);
	}
	catch (OutOfMemoryError e) 
	{
	    return null;
	}
    }
    
    
    static public RTFElement createInstance(Element element) {
	return createInstance(element.getChildCount() > 0 ? (String) element.getChild(0) : "");
    }
    
    @Override
    public StringBuffer makeupRequestXML(StringBuffer buffer, Namespace currentNS, Namespace[] parentNSlist, EASVersion version, BaseElement parentElement)
    {
	// At EAS_12_0 or later the buffer comes back unchanged.
	if (EASVersion.EAS_12_0.compareTo(version) <= 0)
	    return buffer;
	return super.makeupRequestXML(buffer, currentNS, parentNSlist, version, parentElement);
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
