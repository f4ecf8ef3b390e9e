/*
 * Parses a per-certificate result from a ValidateCert response into its Status children. Its tag
 * name is "Certificate", the same name that ValidateCertElement matches when it builds these from
 * a response.
 */
package com.rentebex.eas.engine.protocol.namespace.ValidateCert;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.ArrayList;

import org.kxml2.kdom.Element;

public class CertificateStatusElement extends ContainerElement implements TargetNamespace{
    /**
     *  Status elements returned by the server for an individual certificate. */
    public StatusElement[] mStatus;


    /**
     * The same array is kept in mStatus and registered as this container's children.
     */
    public CertificateStatusElement(StatusElement[] status) {
        mStatus = status;
        addChild(status);
    }

    /**
     * Each child is cast to Element. Only children named "Status" are collected, in document
     * order; others are ignored. For example, two Status children give a two-element array, and
     * none gives an empty array.
     */
    public static CertificateStatusElement createInstance(Element element){
        ArrayList<StatusElement> statues = new ArrayList<StatusElement>();

        int j = element.getChildCount();
        for (int i = 0; i < j; i++) {
            Element child = (Element) element.getChild(i);

            String child_tag = child.getName();
            if (child_tag.equals("Status")) {
                statues.add(StatusElement.createInstance(child));
            }
        }

        // An empty list becomes a zero-length array, not null.
        return new CertificateStatusElement(statues.toArray(new StatusElement[0]));
    }

    public String tagName() {
        return "Certificate";
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }
}
