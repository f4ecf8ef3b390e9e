/*
 * Holds Calendar Body text and, unlike its version-gated siblings, serializes it only for protocol
 * versions below 12.0. From 12.0 on, the buffer is returned untouched.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class BodyElement extends StringElement implements TargetNamespace {

    static public final String ELEMENT_TAG = "Body";

    static public BodyElement createInstance(String value) {
        if (value != null) {
            return new BodyElement(value);
        }
        return null;
    }

    static public BodyElement createInstance(Element e) {
        // A childless element yields an empty body rather than null, so only a null string passed
        // directly produces null.
        String value = "";
        if (e.getChildCount() > 0) {
            value = (String)e.getChild(0);
        }
        return createInstance(value);
    }

    private BodyElement(String value) {
        super(value);
    }

    @Override
	public StringBuffer makeupRequestXML(StringBuffer xmlBuf, Namespace defaultNamespace, Namespace[] declaredNamespace, EASVersion version, BaseElement enumerationLimiter) {
        // The comparison is reversed relative to the other elements here: a version that compares
        // below EAS_12_0 writes the body, while 12.0 and later skip it.
        if (version.compareTo(EASVersion.EAS_12_0) < 0) {
            return super.makeupRequestXML(xmlBuf, defaultNamespace, declaredNamespace, version, enumerationLimiter);
        } else {
            return xmlBuf;
        }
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
