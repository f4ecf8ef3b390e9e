/*
 * Models the calendar Sensitivity value as a closed set of four shared constants numbered 0 to 3.
 * Parsing maps a numeric string, or the text of a kXML element, onto one of those constants
 * instead of creating new objects. The constructor is private and the class is final, so an
 * identity comparison against NORMAL, PERSONAL, PRIVATE or CONFIDENTIAL is reliable.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class SensitivityElement extends EnumerationElement
    implements TargetNamespace {

    public static final SensitivityElement NORMAL       =
        new SensitivityElement(0, "Normal");
    public static final SensitivityElement PERSONAL     =
        new SensitivityElement(1, "Personal");
    public static final SensitivityElement PRIVATE      =
        new SensitivityElement(2, "Private");
    public static final SensitivityElement CONFIDENTIAL =
        new SensitivityElement(3, "Confidential");

    /**
     * Private, so the four constants above are the only instances that ever exist.
     */
    private SensitivityElement(int value, String desc) {
        super(value, desc);
    }

    /**
     * Parses s and returns the matching constant; for example "2" gives PRIVATE. A number outside
     * 0 to 3 falls out of the switch, and non-numeric text is swallowed by the empty catch. Both
     * cases reach the error print and return null, while a null s returns null silently.
     */
    public static SensitivityElement createInstance(String s) {
        if (s != null) {
            try {
                int value = Integer.parseInt(s);
                switch (value) {
                case 0:
                    return NORMAL;
                case 1:
                    return PERSONAL;
                case 2:
                    return PRIVATE;
                case 3:
                    return CONFIDENTIAL;
                }
            } catch (NumberFormatException e) {
            }
            System.err.println("Invalid Sensitivity: " + s);
        }
        return null;
    }

    public static SensitivityElement createInstance(Element element) {
        // A childless element becomes "", which fails parsing and so prints an error and yields
        // null.
        String s = (element.getChildCount() > 0)
                ? (String) element.getChild(0) : "";
        return createInstance(s);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "Sensitivity";
    }
}
