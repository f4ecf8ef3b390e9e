/*
 * Wraps the UID text of a calendar item, built from a string or from the first child of a parsed
 * kXML element.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class UidElement extends StringElement
    implements TargetNamespace {

    private UidElement(String uid) {
        super(uid);
    }

    public static UidElement createInstance(String uid) {
        // Null gives null; any other string, even "", becomes an instance.
        return (uid != null) ? new UidElement(uid) : null;
    }

    public static UidElement createInstance(Element element) {
        // A first child that is not a String makes this cast throw ClassCastException, while no
        // children gives "".
        String uid = (element.getChildCount() > 0)
                ? (String) element.getChild(0) : "";
        return createInstance(uid);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "UID";
    }
}
