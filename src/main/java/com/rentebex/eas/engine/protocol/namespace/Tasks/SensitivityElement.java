/*
 * Maps the numeric text of a Tasks Sensitivity element onto one of four shared constants numbered
 * 0 to 3. Parsing hands back these constants rather than new objects.
 */
package com.rentebex.eas.engine.protocol.namespace.Tasks;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class SensitivityElement extends EnumerationElement implements TargetNamespace {

    /**
     * Shared instances that createInstance returns, so parsed values can be compared by identity.
     */
    public static final SensitivityElement NORMAL = new SensitivityElement(0, "Normal");

    public static final SensitivityElement PERSONAL = new SensitivityElement(1, "Personal");

    public static final SensitivityElement PRIVATE = new SensitivityElement(2, "Private");

    public static final SensitivityElement CONFIDENTIAL = new SensitivityElement(3, "Confidential");

    private SensitivityElement(int value, String description) {
        super(value, description);
    }

    /**
     * A null argument returns null without logging. Any other string that fails to parse, or
     * parses outside 0 to 3, is reported on standard error and also yields null. For example, "2"
     * returns PRIVATE, while "7" matches no case and falls through to the report.
     */
    public static SensitivityElement createInstance(String value) {
        if (value != null) {
            try {
                switch (Integer.parseInt(value)) {
                    case 0: return NORMAL;
                    case 1: return PERSONAL;
                    case 2: return PRIVATE;
                    case 3: return CONFIDENTIAL;
                }
            } catch (NumberFormatException e) {
            }
            System.err.println("Invalid Sensitivity: " + value);
        }
        return null;
    }

    /**
     * A childless element passes "", which fails Integer.parseInt and so is logged and returns
     * null.
     */
    public static SensitivityElement createInstance(Element element) {
        return createInstance(element.getChildCount() > 0 ? (String) element.getChild(0) : "");
    }

    public String tagName() {
        return "Sensitivity";
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }
}
