/*
 * Holds the WindowSize integer, capped at 512, and decides whether to emit it by looking at the
 * element it is written under. Under Sync it is written only for 12.1 or later. Under Collection
 * it is written for any version.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

public final class WindowSizeElement extends IntegerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "WindowSize";

    public static WindowSizeElement createInstance(String value) {
        WindowSizeElement ret = null;
        if (value != null)
            try {
                // For example, "1000" parses to 1000, which the Integer overload caps at 512;
                // "100" stays 100. Non-numeric text is logged and returns null.
                ret = createInstance(Integer.parseInt(value));
            } catch (NumberFormatException nfe) {
                System.err.println("Invalid WindowSize: " + value);
            }
        return ret;
    }

    /** Values above 512 are capped at 512. */
    public static WindowSizeElement createInstance(Integer value) {
        // There is no lower bound here: 0 or a negative value is kept as given.
        return (value != null) ? new WindowSizeElement(Math.min(value, 512)) : null;
    }

    private WindowSizeElement(final int value) {
        super(value);
    }

    @Override public StringBuffer makeupRequestXML(
        final StringBuffer out, final Namespace defaultNamespace,
        final Namespace[] declaredNamespace, final EASVersion protocolVersion,
        final BaseElement parent
    ) {
        // Any other parent, including null, fails both instanceof tests and falls through to
        // return the buffer unchanged.
        if (parent instanceof SyncElement) {
            // 12.1 and later: Optional / <Sync>
            if (protocolVersion.compareTo(EASVersion.EAS_12_1) >= 0)
                return super.makeupRequestXML(out, defaultNamespace, declaredNamespace, protocolVersion, parent);
        } else
        if (parent instanceof CollectionElement)
            // Always written / <Collection>
            return super.makeupRequestXML(out, defaultNamespace, declaredNamespace, protocolVersion, parent);
        // Also reached under Sync when the version is below 12.1.
        return out;
    }

    @Override public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override public String tagName() {
        return ELEMENT_TAG;
    }
}
