/*
 * Maps the numeric text of a Provision Status element to a StatusElement. Codes 1 through 5 return
 * shared constants, and any other code gets a new instance. createInstance reads the first child
 * as text, getInstance(String) parses it, and getInstance(int) selects the result.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class StatusElement extends EnumerationElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Status";

    public static final StatusElement SUCCESS = new StatusElement(1, "Success");
    public static final StatusElement PROTOCOL_ERROR = new StatusElement(2, "Protocol error / There is no policy for this client (if child of Policy element)");
    public static final StatusElement SERVER_ERROR = new StatusElement(3, "General server error");
    public static final StatusElement EXTERNALLY_MANAGED = new StatusElement(4, "The device is externally managed.");
    public static final StatusElement WRONG_POLICY_KEY = new StatusElement(5, "The client is acknowledge the wrong policy key");
    private StatusElement(int val, String desc) {
        super(val, desc);
    }

    private StatusElement(String val, String desc) {
        this(Integer.parseInt(val), desc);
    }

    /**
     * Never returns null. A known code returns the shared constant, while an unknown one such as 9
     * builds a fresh instance with value 9 and description "Unknown status" on every call, so it
     * is never the same object as any constant.
     */
    private static StatusElement getInstance(int val) {
        StatusElement instance = null;
        switch (val) {
            case 1: instance = SUCCESS; break;
            case 2: instance = PROTOCOL_ERROR; break;
            case 3: instance = SERVER_ERROR; break;
            case 4: instance = EXTERNALLY_MANAGED; break;
            case 5: instance = WRONG_POLICY_KEY; break;
            default: instance = new StatusElement(val, "Unknown status"); break;
        }
        return instance;
    }

    /**
     * Non-numeric or empty text makes Integer.parseInt throw NumberFormatException to the caller.
     */
    static StatusElement getInstance(String val) {
        return getInstance(Integer.parseInt(val));
    }

    public static StatusElement createInstance(Element element) {
        return getInstance(element.getChildCount() > 0 ? (String) element.getChild(0) : "");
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
