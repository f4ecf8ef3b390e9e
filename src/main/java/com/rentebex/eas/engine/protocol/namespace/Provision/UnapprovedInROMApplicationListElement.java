package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Holds a single ApplicationName child. A list carrying several names keeps only the last one
 * parsed.
 */
public final class UnapprovedInROMApplicationListElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "UnapprovedInROMApplicationList";

    public final ApplicationNameElement mApplicationName;

    private UnapprovedInROMApplicationListElement(final ApplicationNameElement applicationName) {
        mApplicationName = applicationName;
        addChild(mApplicationName);
    }

    /**
     * Other tags are ignored, and with no ApplicationName the field stays null. Every child must
     * be an Element, or the cast throws ClassCastException.
     */
    public static UnapprovedInROMApplicationListElement createInstance(Element element) {
        ApplicationNameElement applicationName = null;

        final int count = element.getChildCount();
        for (int i = 0; i < count; i++) {
            final Element child = (Element) element.getChild(i);
            final String tag = child.getName();

            if (tag.equals("ApplicationName")) {
                applicationName = ApplicationNameElement.createInstance(child);
            }
        }

        return new UnapprovedInROMApplicationListElement(applicationName);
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
