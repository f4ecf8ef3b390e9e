package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class ApprovedApplicationListElement extends ContainerElement
    implements TargetNamespace {
    public final HashElement[] mHash;

    /**
     * The hashes become both the public field and the children, so the two always refer to the
     * same objects.
     */
    private ApprovedApplicationListElement(HashElement[] hash) {
        mHash = hash;
        addChild(hash);
    }

    /**
     * Only children named Hash are kept, in document order; if none appear mHash is empty.
     */
    public static ApprovedApplicationListElement
    createInstance(Element e) {
        Vector<HashElement> hash = new Vector<HashElement>();
        for (int i = 0, iEnd = e.getChildCount(); i < iEnd; i++) {
            Element ie = (Element)e.getChild(i);
            String name = ie.getName();
            if (name.equals("Hash")) {
                hash.add(HashElement.createInstance(ie));
            }
        }
        return new ApprovedApplicationListElement(hash.toArray(new HashElement[0]));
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
