package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 *  The DisallowNewTimeProposal element specifies whether the attendee on a meeting request can propose new time for
 *      the meeting.
 *
 *  0   Recipients can propose an alternate time for a meeting.
 *  1   Recipients can't propose an alternate time for a meeting.
 */
public final class DisallowNewTimeProposalElement extends com.rentebex.eas.engine.protocol.namespace.BooleanElement
        implements TargetNamespace {
    /********************************************************************************************
     *  Constant(s)
     *******************************************************************************************/
    public static final String ELEMENT_TAG = "DisallowNewTimeProposal";

    /********************************************************************************************
     *  Constructor(s)
     *******************************************************************************************/
    private DisallowNewTimeProposalElement(boolean bDisallowed) {
        super(bDisallowed);
    }   //  DisallowNewTimeProposalElement()

    /********************************************************************************************
     *  Creator(s)
     *******************************************************************************************/
    /**
     * @param bDisallowed if true, set DisallowNewTimeProposal to 1; else set to 0.
     * @return a DisallowNewTimeProposalElement
     */
    public static DisallowNewTimeProposalElement createInstance(boolean bDisallowed) {
        // Unlike the String form, this never returns null.
        return new DisallowNewTimeProposalElement(bDisallowed);
    }   //  createInstance()

    /**
     * @param sDisallowed if sDisallowed != 0, set DisallowNewTimeProposal to 1; otherwise set to 0.
     * @return a DisallowNewTimeProposalElement
     */
    public static DisallowNewTimeProposalElement createInstance(String sDisallowed) {
        // Null or non-numeric input gives null, and a parse failure is logged to standard error.
        // Any non-zero integer, such as "1" or "2", disallows new time proposals.
        DisallowNewTimeProposalElement disallowNewTimeProposal = null;

        if (sDisallowed != null) {
            try {
                disallowNewTimeProposal = new DisallowNewTimeProposalElement(Integer.parseInt(sDisallowed) != 0);
            } catch (NumberFormatException e) {
                System.err.println("Invalid value: " + sDisallowed);
            }
        }

        return disallowNewTimeProposal;
    }   //  createInstance()

    /**
     * @param element  the element to parse
     * @return a DisallowNewTimeProposalElement
     */
    public static DisallowNewTimeProposalElement createInstance(Element element) {
        // An empty element becomes "", which fails to parse, so the result is null.
        String sDisallowed = element.getChildCount() > 0 ? (String)element.getChild(0) : "";

        return createInstance(sDisallowed);
    }   //  createInstance()

    /********************************************************************************************
     *  Implementor(s) of BaseElement
     *******************************************************************************************/
    @Override
    public StringBuffer makeupRequestXML(StringBuffer sb, Namespace parentNamespace,
            Namespace[] supportedNamespaces, EASVersion protocolVersion, BaseElement parent) {
        // bNotEligible is true for EAS_14_0 and later, and only then is the element written.
        final boolean bNotEligible = protocolVersion.compareTo(EASVersion.EAS_14_0) >= 0;

        // For earlier versions sb is returned unchanged, so the element is left out of the request
        // entirely rather than written as 0.
        return bNotEligible ? super.makeupRequestXML(sb, parentNamespace, supportedNamespaces, protocolVersion,
                parent) : sb;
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
