/*
 * Builds a User container from a parsed XML element by scanning its children for DisplayName and
 * EMailAddress elements. Each match is handed to that element type's own parsing factory. The
 * results are stored both as public fields and as children of the container, and children with any
 * other tag are ignored.
 */
package com.rentebex.eas.engine.protocol.namespace.AutoDiscover;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class UserElement extends ContainerElement implements TargetNamespace {

    static public final String ELEMENT_TAG = "User";

    public final DisplayNameElement mDisplayName;
    public final EmailAddressElement mEmailAddress;

    static public UserElement createInstance(Element e) {
        DisplayNameElement displayName = null;
        EmailAddressElement emailAddress = null;
        int count = e.getChildCount();
        for (int i = 0; i < count; ++i) {
            // Only element nodes are examined, so text and other node types fall through the
            // switch untouched. If a tag appears twice, the later occurrence overwrites the
            // earlier one.
            switch (e.getType(i)) {
                case org.kxml2.kdom.Node.ELEMENT: {
                    Element e0 = (Element) e.getChild(i);
                    String eTag0 = e0.getName();
                    if (eTag0.equals("DisplayName")) {
                        displayName = DisplayNameElement.createInstance(e0);
                    } else if (eTag0.equals("EMailAddress")) {
                        emailAddress = EmailAddressElement.createInstance(e0);
                    }
                } break;
            }
        }
        return new UserElement(displayName, emailAddress);
    }

    /**
     * Either value is null when its tag was absent from the parsed element, and both are still
     * passed to addChild in display-name, email order.
     */
    private UserElement(DisplayNameElement displayName, EmailAddressElement emailAddress) {
        this.mDisplayName = displayName;
        addChild(displayName);
        this.mEmailAddress = emailAddress;
        addChild(emailAddress);
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }
}
