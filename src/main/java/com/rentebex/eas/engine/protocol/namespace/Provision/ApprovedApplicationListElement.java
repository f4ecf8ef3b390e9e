package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ApprovedApplicationListElement extends ContainerElement
    implements TargetNamespace {
    public final HashElement mHash;

    /**
     * The hash becomes both the public field and the single child, so the two always refer to the
     * same object.
     */
    private ApprovedApplicationListElement(HashElement hash) {
        mHash = hash;
        addChild(hash);
    }

    /**
     * Only children named Hash are kept; if several appear the last one wins, and if none appear
     * mHash is null.
     */
    public static ApprovedApplicationListElement
    createInstance(Element e) {
        HashElement hash = null;
        for (int i = 0, iEnd = e.getChildCount(); i < iEnd; i++) {
            Element ie = (Element)e.getChild(i);
            String name = ie.getName();
            if (name.equals("Hash")) {
                hash = HashElement.createInstance(ie);
            }
        }
        return new ApprovedApplicationListElement(hash);
    }

    //
    // interface Element
    //
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "ApprovedApplicationList";
    }
}
