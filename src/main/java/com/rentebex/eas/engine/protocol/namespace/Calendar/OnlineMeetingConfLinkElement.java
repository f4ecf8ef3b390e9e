/*
 * Holds the calendar OnlineMeetingConfLink value as a plain string element. It can be built from a
 * string or from a kXML element whose first child is that text. It is written into requests only
 * from protocol version EAS_14_1 on.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class OnlineMeetingConfLinkElement extends com.rentebex.eas.engine.protocol.namespace.StringElement
        implements TargetNamespace {
    /********************************************************************************************
     *  Constant(s)
     *******************************************************************************************/
    public static final String ELEMENT_TAG = "OnlineMeetingConfLink";

    /********************************************************************************************
     *  Constructor(s)
     *******************************************************************************************/
    private OnlineMeetingConfLinkElement(String sValue) {
        super(sValue);
    }   //  OnlineMeetingConfLinkElement()

    /********************************************************************************************
     *  Creator(s)
     *******************************************************************************************/
    public static OnlineMeetingConfLinkElement createInstance(String sValue) {
        // Only a null string gives null; an empty string still produces an element, because no
        // parsing step can fail here.
        return sValue != null ? new OnlineMeetingConfLinkElement(sValue) : null;}   //  createInstance()

    /**
     * @param element  the element to parse
     * @return A OnlineMeetingConfLinkElement
     */
    public static OnlineMeetingConfLinkElement createInstance(Element element) {
        // Unlike the integer elements, a childless element gives "" and therefore a non-null
        // element with an empty value rather than null. The first child must be text, or the
        // String cast fails.
        final String sValue = element.getChildCount() > 0 ? (String)element.getChild(0) : "";

        return createInstance(sValue);
    }   //  createInstance()

    /********************************************************************************************
     *  Implementor(s) of BaseElement Interface
     *******************************************************************************************/
    @Override
    public StringBuffer makeupRequestXML(StringBuffer sb, Namespace parentNamespace,
                                         Namespace[] supportedNamespaces,
                                         com.rentebex.eas.engine.protocol.EASVersion protocolVersion, BaseElement parent)
    {
        // For versions below EAS_14_1 the buffer is returned as is, so the link is dropped from
        // requests sent to older protocol versions; otherwise the inherited string serializer
        // appends it.
        return (protocolVersion.compareTo(com.rentebex.eas.engine.protocol.EASVersion.EAS_14_1) >= 0) ?
                super.makeupRequestXML(sb, parentNamespace, supportedNamespaces, protocolVersion, parent) : sb;
    }   //  makeupRequestXML()

    /********************************************************************************************
     *  Implementor(s) of TargetNamespace Interface
     *******************************************************************************************/
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }   //  targetNamespace()

    public String tagName() {
        return ELEMENT_TAG;
    }   //  tagName()
}
