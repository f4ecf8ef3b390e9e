/*
 * Holds the text of a Contacts Alias element, made from a string or from the first child of a kXML
 * node. It is written through StringElement only for EAS 14.0 and newer. Its TargetNamespace is
 * the one in the Contacts package, not the ComposeMail interface.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Alias.
 *
 */
public final class AliasElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Alias";

    private AliasElement(String value) {
        super(value);
    }

    /**
     * Only a null value yields null; an empty string still produces an alias.
     */
    public static AliasElement createInstance(String value) {
        if (value != null) {
            return new AliasElement(value);
        }
        return null;
    }

    public static AliasElement createInstance(Element element) {
        // A childless node yields an alias holding "" rather than null, because "" is passed on
        // and only null is rejected.
        String value = element.getChildCount() > 0 ? (String) element.getChild(0) : "";
        return createInstance(value);
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer buffer, Namespace ns_default,
                                         Namespace[] ns_declared, EASVersion version, BaseElement parent) {
        // Written only for EAS 14.0 and later.
        if (version.compareTo(EASVersion.EAS_14_0) >= 0) {
            return super.makeupRequestXML(buffer, ns_default, ns_declared, version, parent);
        } else {
            return buffer;
        }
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
