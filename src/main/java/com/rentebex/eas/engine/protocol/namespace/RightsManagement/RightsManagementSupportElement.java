/*
 * Wraps a boolean flag in an element that is written to request XML only for protocol version 14.1
 * and later. Instances come only from createInstance, which maps a null Boolean to a null element
 * and unboxes any other value into the BooleanElement base.
 */
package com.rentebex.eas.engine.protocol.namespace.RightsManagement;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

public final class RightsManagementSupportElement extends BooleanElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "RightsManagementSupport";

    private RightsManagementSupportElement(boolean value) {
        super(value);
    }

    public static RightsManagementSupportElement createInstance(Boolean value) {
        // A null Boolean gives null rather than an element, so callers must handle a missing
        // result. Both true and false produce an instance.
        return (value == null ? null : new RightsManagementSupportElement(value));
    }

    @Override
    public StringBuffer makeupRequestXML(
            StringBuffer sb,
            Namespace global,
            Namespace[] local_namespaces,
            EASVersion version,
            BaseElement prev_element
    ) {
        // Below 14.1 nothing is appended, so the flag is silently omitted from older requests.
        if (version.compareTo(EASVersion.EAS_14_1) < 0) {
            return sb;
        }
        return super.makeupRequestXML(sb,
                global,
                local_namespaces,
                version,
                prev_element
        );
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
