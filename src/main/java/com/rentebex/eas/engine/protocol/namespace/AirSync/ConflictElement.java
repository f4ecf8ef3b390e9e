/*
 * Defines the two AirSync Conflict values, saying whether the client or the server object wins, as
 * shared instances that factories return by number or numeric text. Request output is written only
 * for protocol versions from 2.0 on.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

public final class ConflictElement extends EnumerationElement implements TargetNamespace {

    /**
     * Define Conflict constants
     */
    public static final ConflictElement RESOLVED_BY_CLIENT = new ConflictElement(0, "Client object replaces server object.");

    public static final ConflictElement RESOLVED_BY_SERVER = new ConflictElement(1, "Server object replaces client object.");

    /**
     * Public create method
     */
    public static ConflictElement createInstance(String value) {
        ConflictElement ret = null;
        if (value != null) {
            try {
                // Numeric text is delegated to the Integer overload, so "1" yields
                // RESOLVED_BY_SERVER; text that is not a number is reported and yields null.
                ret = createInstance(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                System.err.println("Invalid Conflict: " + value);
            }
        }
        return ret;
    }

    /**
     * An integer is expected.
     */
    public static ConflictElement createInstance(Integer value) {
        ConflictElement ret = null;
        if (value != null) {
            // Only 0 and 1 map to instances; any other number, such as 2, is printed and null is
            // returned.
            switch (value) {
                case 0: ret = RESOLVED_BY_CLIENT; break;
                case 1: ret = RESOLVED_BY_SERVER; break;
                default: System.err.println("Invalid Conflict: " + value);
            }
        }
        return ret;
    }

    public StringBuffer makeupRequestXML(
            StringBuffer sb, Namespace defaultNamespace,
            Namespace[] declaredNamespace, EASVersion version, BaseElement parent) {
        // Below EAS 2.0 sb is returned untouched, so no Conflict element appears in the request.
        return version.compareTo(EASVersion.EAS_2_0) >= 0 ? super.makeupRequestXML(sb, defaultNamespace, declaredNamespace, version, parent) : sb;
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }

    private ConflictElement(int value, String description) {
        super(value, description);
    }

    public static final String ELEMENT_TAG = "Conflict";

}
