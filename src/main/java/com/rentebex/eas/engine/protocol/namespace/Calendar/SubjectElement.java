/*
 * Wraps the Subject text of a calendar item, created from a string or from the first child of a
 * parsed kXML element. It also supplies a fixed placeholder as its outline instead of the subject
 * itself.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.Eas;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class SubjectElement extends StringElement
    implements TargetNamespace {

    private SubjectElement(String subject) {
        super(subject);
    }

    public static SubjectElement createInstance(String subject) {
        // Null input gives null; any other string, including "", is wrapped as is.
        return (subject != null) ? new SubjectElement(subject) : null;
    }

    public static SubjectElement createInstance(Element element) {
        // A first child that is not a String makes this cast throw ClassCastException.
        String subject = (element.getChildCount() > 0)
                ? (String) element.getChild(0) : "";
        return createInstance(subject);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "Subject";
    }

    public String outline() {
        // With Eas.VERBOSE_LOG set, a placeholder is returned in place of the subject text;
        // otherwise the result is null.
        return (Eas.VERBOSE_LOG)? " ... (omitted) ... " : null;
    }
}
