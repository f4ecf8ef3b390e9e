/*
 * Holds the text of a Tasks Subject element as a plain string, built through two factories, with
 * the Element overload delegating to the String overload. Its outline replaces the text with a
 * fixed marker when verbose logging is on.
 */
package com.rentebex.eas.engine.protocol.namespace.Tasks;

import com.rentebex.eas.Eas;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class SubjectElement extends StringElement implements TargetNamespace {

    private SubjectElement(String value) {
        super(value);
    }

    /**
     * Null yields null; any other string, empty included, is wrapped as is.
     */
    public static SubjectElement createInstance(String value) {
        return (value != null) ? new SubjectElement(value) : null;
    }

    public static SubjectElement createInstance(Element element) {
        return createInstance(element.getChildCount() > 0 ? (String) element.getChild(0) : "");
    }

    public String tagName() {
        return "Subject";
    }

    /**
     * When Eas.VERBOSE_LOG is set this returns a fixed placeholder rather than any part of the
     * subject; otherwise it returns null.
     */
    public String outline() {
        return Eas.VERBOSE_LOG ? " ... (omitted) ... " : null;
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }
}
