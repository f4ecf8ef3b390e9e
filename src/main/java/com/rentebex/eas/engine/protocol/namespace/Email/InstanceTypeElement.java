package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Possible instance type:
 * 
 * 0 This is a single appointment.
 * 1 This is the master recurring appointment.
 * 2 This is a single instance of a recurring appointment.
 * 3 This is an exception to a recurring appointment.
 */
public final class InstanceTypeElement extends EnumerationElement
	implements TargetNamespace {

    // constants
    public static final InstanceTypeElement SINGLE_APPOINTMENT = new InstanceTypeElement(0, "This is a single appointment.");
    public static final InstanceTypeElement MASTER_RECURRING_APPOINTMENT = new InstanceTypeElement(1, "This is the master recurring appointment.");
    public static final InstanceTypeElement SINGLE_INSTANCE_OF_RECURRING_APPOINTMENT = new InstanceTypeElement(2, "This is a single instance of a recurring appointment.");
    public static final InstanceTypeElement EXCEPTION_TO_RECURRING_APPOINTMENT = new InstanceTypeElement(3, "This is an exception to a recurring appointment.");

    // constructor
    private InstanceTypeElement(int enumValue, String enumString) {
        super(enumValue, enumString);
    }

    // methods
    
    /**
     * Create InstanceTypeElement object from string
     */
    public static InstanceTypeElement createInstance(String data) {
        // Null input returns null without logging; only non-null bad input is reported.
        if (data != null) {
        	try {
                int		instanceType = Integer.parseInt(data);
                
                // Returns the shared constants, so == comparison with them works. Valid values are
                // 0 to 3 only.
                switch (instanceType) {
                    case 0:
                        return SINGLE_APPOINTMENT;

                    case 1:
                        return MASTER_RECURRING_APPOINTMENT;
                        
                    case 2:
                        return SINGLE_INSTANCE_OF_RECURRING_APPOINTMENT;

                    case 3:
                        return EXCEPTION_TO_RECURRING_APPOINTMENT;

                    // Values outside 0 to 3, for example -1 or 4, fall through to the log below.
                    default:
                        // go down below
                }
        	} catch (NumberFormatException ex) {
        		// go down below
        	}

    		// Reached both for out-of-range numbers and for non-numeric text such as "".
    		System.err.println("Invalid InstanceType: " + data);
        }
        return null;
    }

    /**
     * Create InstanceTypeElement object from XML DOM entry
     */
    public static InstanceTypeElement createInstance(Element element) {
        // An element with no children passes "", so it is logged and gives null.
        return createInstance(
            (element.getChildCount() > 0) ? (String)element.getChild(0) : ""
        );
    }
    
    // interface methods
    
	@Override
    public Namespace targetNamespace() {
	    return TARGET_NAMESPACE;
    }

	@Override
    public String tagName() {
	    return "InstanceType";
    }

}
