/*
 * Holds the text of a PolicyType element and, when writing a request, substitutes a schema name
 * chosen by protocol version.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class PolicyTypeElement extends StringElement implements TargetNamespace {

    /**
     * These two shared constants supply the only strings makeupRequestXML writes between the tags.
     */
    public static final PolicyTypeElement WAP_PROVISIONING_SCHEMA =
            new PolicyTypeElement("MS-WAP-Provisioning-XML");
    public static final PolicyTypeElement WBXML_PROVISIONING_SCHEMA =
            new PolicyTypeElement("MS-EAS-Provisioning-WBXML");

    PolicyTypeElement(String pValue) {
        super(pValue);
    }

    public static PolicyTypeElement createInstance(Element pElement) {
        return new PolicyTypeElement(pElement.getChildCount() > 0 ? (String)(pElement.getChild(0)) : "");
    }

    public StringBuffer makeupRequestXML(StringBuffer pStringBuffer,
            Namespace pDefaultNamespace, Namespace[] pDeclaredNamespaces,
            EASVersion pEASVersion, BaseElement pContainingTag) {
        startTag(pStringBuffer, pDefaultNamespace, pDeclaredNamespaces);
        // The element's own value is not written: a version that compares below EAS_12_0 gets the
        // WAP-Provisioning-XML name, while EAS_12_0 and later get the WBXML name.
        if (pEASVersion.compareTo(EASVersion.EAS_12_0) < 0) {
            pStringBuffer.append(WAP_PROVISIONING_SCHEMA.value());
        } else {
            pStringBuffer.append(WBXML_PROVISIONING_SCHEMA.value());
        }
        // Returns the same buffer it appended to, so calls can be chained.
        endTag(pStringBuffer, pDefaultNamespace);
        return pStringBuffer;
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "PolicyType";
    }

}
