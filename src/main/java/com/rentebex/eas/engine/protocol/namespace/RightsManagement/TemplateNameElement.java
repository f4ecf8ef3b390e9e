/*
 * Carries a template name as a string element, created from a String or from a parsed kXML DOM
 * node. It is serialised by the StringElement base only for protocol version 14.1 and later.
 */
package com.rentebex.eas.engine.protocol.namespace.RightsManagement;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class TemplateNameElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "TemplateName";

    private TemplateNameElement(String value) {
        super(value);
    }

    /**
     * A null name gives null, so callers must check the result before adding it to a parent.
     */
    public static TemplateNameElement createInstance(String value) {
        return (value == null ? null : new TemplateNameElement(value));
    }

    public static TemplateNameElement createInstance(Element element) {
        // The first child node is taken as the text, and any later children are ignored. With no
        // children the name is the empty string, so an empty TemplateName tag still yields an
        // element holding "".
        return TemplateNameElement
                .createInstance((element.getChildCount() > 0 ? (String) element.getChild(0) : ""));
    }

    @Override
    public StringBuffer makeupRequestXML(
            StringBuffer sb,
            Namespace global,
            Namespace[] local_namespaces,
            EASVersion version,
            BaseElement prev_element
    ) {
        // When the version compares below EAS_14_1, the buffer is returned unchanged and the name
        // is left out.
        if (version.compareTo(EASVersion.EAS_14_1) < 0) {
            return sb;
        }
        return super.makeupRequestXML(sb,
                global,
                local_namespaces,
                version,
                prev_element
        );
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
