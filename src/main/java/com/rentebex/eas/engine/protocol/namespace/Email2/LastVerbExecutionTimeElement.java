/*
 * Holds the LastVerbExecutionTime of an Email2 element as a DateTimeElement, created from a time
 * string or from a kXML node, and written into a request only for servers at EAS 14.0 or later.
 */
package com.rentebex.eas.engine.protocol.namespace.Email2;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.DateTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class LastVerbExecutionTimeElement extends DateTimeElement implements TargetNamespace {
    // Constants

    // XML command tag name
    public static final String ELEMENT_TAG = "LastVerbExecutionTime";

    // Constructors
    private LastVerbExecutionTimeElement(String time) {
        super(time);
    }

    // Public methods
    public static LastVerbExecutionTimeElement createInstance(String timeString) {
        // Null gives null; any other string goes to the DateTimeElement constructor without being
        // checked here.
        return timeString != null ? new LastVerbExecutionTimeElement(timeString) : null;
    }

    public static LastVerbExecutionTimeElement createInstance(Element rootNode) {
        // A node with no children passes "" rather than null, so it still reaches the
        // DateTimeElement constructor; the first child must be a text node for the cast.
        String value = rootNode.getChildCount() > 0 ? (String)rootNode.getChild(0) : "";
        return createInstance(value);
    }

    // Written only for EAS version 14.0 and later
    @Override public StringBuffer makeupRequestXML(
        StringBuffer xmlBuffer, Namespace defaultNamespace, Namespace[] addedNamespaces,
        EASVersion serverVersion, BaseElement parentElement)
    {
        if (serverVersion.compareTo(EASVersion.EAS_14_0) >= 0)
            return super.makeupRequestXML(xmlBuffer, defaultNamespace, addedNamespaces, serverVersion, parentElement);
        return xmlBuffer;
    }
    
    @Override public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    @Override public String tagName() { return ELEMENT_TAG; }

}
