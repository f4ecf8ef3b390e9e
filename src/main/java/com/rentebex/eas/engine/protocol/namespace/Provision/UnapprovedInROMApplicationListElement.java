/*
 * Builds the Provision UnapprovedInROMApplicationList container from a parsed kXML element. It
 * collects an ApplicationNameElement for each ApplicationName child, then hands the array to the
 * private constructor, which stores it and passes it to addChild.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

/**
 * Holds the ApplicationName children, in document order.
 */
public final class UnapprovedInROMApplicationListElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "UnapprovedInROMApplicationList";

    public final ApplicationNameElement[] mApplicationName;

    private UnapprovedInROMApplicationListElement(final ApplicationNameElement[] applicationName) {
        mApplicationName = applicationName;
        addChild(mApplicationName);
    }

    /**
     * Other tags are ignored, and with no ApplicationName the array is empty. Every child must
     * be an Element, or the cast throws ClassCastException.
     */
    public static UnapprovedInROMApplicationListElement createInstance(Element element) {
        // A Vector gathers the matches because their number is only known after the scan.
        Vector<ApplicationNameElement> applicationName = new Vector<ApplicationNameElement>();

        final int count = element.getChildCount();
        for (int i = 0; i < count; i++) {
            final Element child = (Element) element.getChild(i);
            final String tag = child.getName();

            // The tag is matched by exact, case-sensitive string comparison.
            if (tag.equals("ApplicationName")) {
                applicationName.add(ApplicationNameElement.createInstance(child));
            }
        }

        // toArray with a zero-length array returns a new array sized to the matches. For example,
        // three ApplicationName children give an array of length three.
        return new UnapprovedInROMApplicationListElement(applicationName.toArray(new ApplicationNameElement[0]));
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
