/*
 * Wraps a list of recurrence rules as one container, built from an array, a Vector, or a parsed
 * KDOM node. The Vector constructor and createInstance both convert to an array before reaching
 * the array constructor, which stores it and registers it as the container's children.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class RecurrencesElement extends ContainerElement implements TargetNamespace {
    public final static String ELEMENT_TAG = "Recurrences";
    public final RecurrenceElement[] mRecurrence;

    public RecurrencesElement( final RecurrenceElement recur[]) {
        mRecurrence = recur;
        addChild(mRecurrence);
    }

    public RecurrencesElement( final Vector<RecurrenceElement> recur) {
        this(recur.toArray(new RecurrenceElement[0]));
    }

    public static RecurrencesElement createInstance(Element e) {
        Vector<RecurrenceElement> recurVec = new Vector<RecurrenceElement>();
        // Only direct children tagged "Recurrence" are kept, in document order. With children
        // Recurrence, X, Recurrence the result holds two entries, and with no matching children it
        // is an empty array.
        for (int i = 0, j = e.getChildCount(); i < j; i++) {
            Element child = (Element)e.getChild(i);
            if ( child.getName().equals(RecurrenceElement.ELEMENT_TAG)) {
                recurVec.add(RecurrenceElement.createInstance(child));
            }
        }
        return new RecurrencesElement( recurVec.toArray(new RecurrenceElement[0]));
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }
}
