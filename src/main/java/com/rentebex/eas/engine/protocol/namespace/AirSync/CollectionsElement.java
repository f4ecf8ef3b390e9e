/*
 * Groups Collection elements under one Collections container, either from an array built for a
 * request or by parsing each Collection child of a kxml2 node.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class CollectionsElement extends ContainerElement
implements TargetNamespace {

    /**
     * Create a collections element.
     */
    public static CollectionsElement createInstance(CollectionElement[] collection) {
        // A null array yields null, but an empty array still makes an element.
        return collection != null ? new CollectionsElement(collection) : null;
    }

    /**
     * Create a collections element from parsed response.
     */
    public static CollectionsElement createInstance(Element element, ClassElement reqKlass) {
        // Children other than Collection are skipped; because the parsed array is never null, this
        // path always returns an element, possibly holding no collections.
        Vector<CollectionElement> vector = new Vector<CollectionElement>();

        for (int i = 0, j = element.getChildCount(); i < j; i++) {
            Element child = (Element) element.getChild(i);
            if (child.getName().equals(CollectionElement.ELEMENT_TAG)) {
                vector.add(CollectionElement.createInstance(child, reqKlass));
            }
        }

        return createInstance(vector.toArray(new CollectionElement[0]));
    }

    private CollectionsElement(CollectionElement[] collection) {
        mCollection = collection; addChild(collection);
    }

    public final CollectionElement[] mCollection;


    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }

    public static final String ELEMENT_TAG = "Collections";

}
