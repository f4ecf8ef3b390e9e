/*
 * Models the RemoteWipe container of the Provision namespace and builds it from a parsed kXML
 * tree. createInstance scans the element's children, turns a Status child into the nested
 * StatusElement, and passes it to the constructor, which stores it and hands it to addChild. The
 * nested StatusElement maps the numeric text of Status to one of two shared constants.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RemoteWipeElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "RemoteWipe";

    /**
     * Null when the parsed RemoteWipe had no Status child or its code was not recognised.
     */
    public final StatusElement mStatus;

    public RemoteWipeElement(final StatusElement status) {
        mStatus = status;
        addChild(mStatus);
    }

    /**
     * Every child node must be an Element or the cast throws ClassCastException. If several Status
     * children appear, the last one wins because each match overwrites status.
     */
    static RemoteWipeElement createInstance(Element element) {
        StatusElement status = null;

        final int count = element.getChildCount();
        for (int i = 0; i < count; i++) {
            final Element child = (Element) element.getChild(i);
            final String tag = child.getName();

            // Inside this class the simple name StatusElement resolves to the nested class, not
            // the package-level one, so only codes 1 and 2 are recognised here.
            if (tag.equals(StatusElement.ELEMENT_TAG)) {
                status = StatusElement.createInstance(child);
            }
        }

        return new RemoteWipeElement(status);
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }

    public static final class StatusElement extends EnumerationElement implements TargetNamespace {
        public static final String ELEMENT_TAG = "Status";

        public static final StatusElement SUCCESS = new StatusElement(1, "Success");
        public static final StatusElement FAILURE = new StatusElement(2, "Failure");

        private StatusElement(int val, String desc) {
            super(val, desc);
        }

        private StatusElement(String val, String desc) {
            this(Integer.parseInt(val), desc);
        }

        /**
         * Unknown codes are logged to standard error and yield null. For example, a Status of 3
         * leaves mStatus null.
         */
        private static StatusElement getInstance(int val) {
            StatusElement instance = null;
            switch (val) {
                case 1: instance = SUCCESS; break;
                case 2: instance = FAILURE; break;
                default: System.err.println("Unknown Status: " + val); break;
            }
            return instance;
        }

        private static StatusElement getInstance(String val) {
            return getInstance(Integer.parseInt(val));
        }

        /**
         * Reads the first child as text. Non-numeric or empty text makes Integer.parseInt throw
         * NumberFormatException to the caller.
         */
        public static StatusElement createInstance(Element e) {
            return getInstance(e.getChildCount() > 0 ? (String) e.getChild(0) : "");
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
}
