/*
 * Represents a MeetingResponse InstanceId as a string element, built from a raw string or from a
 * parsed kXML element. It is written into request XML only for protocol 14.1 and later; otherwise
 * the buffer comes back unchanged. The namespace comes from the package's shared TargetNamespace
 * constant.
 */
package com.rentebex.eas.engine.protocol.namespace.MeetingResponse;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class InstanceIdElement
        extends StringElement
        implements TargetNamespace {
    public static final String ELEMENT_TAG = "InstanceId";

    private InstanceIdElement(String id) {
        super(id);
    }

    /**
     * A null id gives null rather than an element, so callers must check the result.
     */
    public static InstanceIdElement createInstance(String instance_id) {
        return (instance_id != null) ?
               new InstanceIdElement(instance_id) : null;
    }

    public static InstanceIdElement createInstance(Element xml) {
        int result_size = xml.getChildCount();
        // A childless element gives an empty string, so this path never returns null. The first
        // child is cast to String, so a non-text first child throws ClassCastException.
        final String str_id = result_size > 0 ?
                              (String) xml.getChild(0) : "";

        return createInstance(str_id);
    }

    public StringBuffer makeupRequestXML(StringBuffer buffer,
                                         final Namespace parent_namespace,
                                         final Namespace[] namespaces,
                                         EASVersion version,
                                         final BaseElement specified_element) {
        // InstanceId is only written for EAS 14.1 and later.
        if (version.compareTo(EASVersion.EAS_14_1) < 0)
            return buffer;
        else
            return super.makeupRequestXML(buffer, parent_namespace, namespaces, version, specified_element);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }
}
