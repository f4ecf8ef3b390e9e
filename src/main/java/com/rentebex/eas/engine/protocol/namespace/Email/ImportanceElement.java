/*
 * Maps the three importance levels to shared constants and parses them from an int, a numeric
 * string or an XML node. Each of these paths narrows down to the int lookup.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Possible important levels:
 * 0 Low importance.
 * 1 Normal importance.
 * 2 High importance.
 */
public final class ImportanceElement extends EnumerationElement
	implements TargetNamespace {
    
    // constants
    public static final ImportanceElement LOW = new ImportanceElement(0, "Low importance.");
    public static final ImportanceElement NORMAL = new ImportanceElement(1, "Normal importance.");
    public static final ImportanceElement HIGH = new ImportanceElement(2, "High importance.");

    // constructor
    private ImportanceElement(int enumValue, String enumString) {
        super(enumValue, enumString);
    }
    
    // methods
    
    /**
     * Create ImportanceElement object from enumerate value
     */
    public static ImportanceElement getInstance(int enumValue) {
        // Starts null, so any value outside 0 to 2, such as 3 or -1, falls to the default, is
        // printed to standard error and returns null.
        ImportanceElement	importance = null;
        
        switch (enumValue) {
            case 0:
                // Returns the shared constant rather than a new object, so callers may compare
                // results with ==.
                importance = LOW;
                break;
                
            case 1:
                importance = NORMAL;
                break;
                
            case 2:
                importance = HIGH;
                break;

            default:
                System.err.println("Unknown Importance: " + enumValue);
        }
        return importance;
    }

    /**
     * Create object from numeric string
     */
    public static ImportanceElement getInstance(String enumString) {
        ImportanceElement importance;
        
        try {
            // Text such as '2' becomes HIGH. Text that is not an integer, including an empty or
            // padded string like ' 1', throws NumberFormatException and gives null.
            importance = getInstance(Integer.parseInt(enumString));
        } catch (NumberFormatException e) {
            System.err.println("Unknown Importance: " + enumString);
            importance = null;
        }
        return importance;
    }
    
    /**
     * Create ImportanceElement object from XML DOM entry
     */
    public static ImportanceElement createInstance(Element element) {
        // A node with no children passes an empty string, which fails to parse and so returns null
        // with an 'Unknown Importance' message.
        return ImportanceElement.getInstance(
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
	    return "Importance";
    }

}
