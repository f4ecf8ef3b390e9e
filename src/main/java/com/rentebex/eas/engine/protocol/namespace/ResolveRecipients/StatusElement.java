/*
 * Maps the numeric Status of a ResolveRecipients reply to shared constants that carry a
 * description. createInstance takes the element's text, parses it and returns the matching
 * constant, or a fresh "Unknown status" element for any other number.
 */
package com.rentebex.eas.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class StatusElement
extends EnumerationElement
implements TargetNamespace {

    /**
     * Each constant pairs the wire value with a readable description passed to EnumerationElement.
     */
    public static final StatusElement SUCCESS = new StatusElement(1, "Success.");

    public static final StatusElement LIST_SUGGESTIONS = new StatusElement(2,
    	new StringBuilder().append("The recipient was found to be ambiguous.")
    					   .append(" The returned list of recipients are suggestions.")
    					   .append(" No certificate nodes were returned.")
    					   .toString());

    public static final StatusElement PARTIAL_LIST_SUGGESTIONS = new StatusElement(3,
    	new StringBuilder().append("The recipient was found to be ambiguous.")
    					   .append(" The returned list is a partial list of suggestions.")
    					   .append(" The total count of recipients can be obtained from the RecipientCount element.")
    					   .append(" No certificate nodes were returned.")
    					   .toString());

    public static final StatusElement NOT_RESOLVED = new StatusElement(4,
    	"The recipient did not resolve to any contact or GAL entry.");

    public static final StatusElement PROTOCOL_ERROR = new StatusElement(5,
    	"Protocol error. Either an invalid parameter was specified or the range exceeded limits.");

    public static final StatusElement SERVER_ERROR = new StatusElement(6,
    	"An error on the server occurred. The client should retry.");

    public static final StatusElement INVALID_CERTIFICATE = new StatusElement(7,
    	"The recipient does not have a valid S/MIME certificate. No certificates were returned.");

    public static final StatusElement CERTIFICATE_LIMIT_REACHED = new StatusElement(8,
    	new StringBuilder().append("The global certificate limit was reached and the recipient's certificate could not be returned.")
    					   .append(" The count of certificates not returned can be obtained from the CertificateCount element.")
    					   .toString());

    public static final StatusElement DISTRIBUTION_LIST_FAILURE = new StatusElement(9,
    	new StringBuilder().append("Expansion or enumeration of certificates for the members of the distribution list failed.")
    					   .append(" The distribution list may have membership over the limit that is set on the server.")
    					   .toString());

	/**
	 * The constructor is private, so outside this class new statuses come only from the predefined
	 * constants and getInstance.
	 */
	private StatusElement(int value, String description) { super(value, description); }

    /**
     * Values 1 through 9 return the shared instance, so a parsed status can be compared to a
     * constant with ==. For example, 3 yields PARTIAL_LIST_SUGGESTIONS itself. Any other value,
     * such as 42, gets a new element on each call that is never identical to a constant.
     */
    private static StatusElement getInstance(int value) {
		StatusElement element;
		switch(value) {
			case 1: element = SUCCESS; break;
			case 2: element = LIST_SUGGESTIONS; break;
			case 3: element = PARTIAL_LIST_SUGGESTIONS; break;
			case 4: element = NOT_RESOLVED; break;
			case 5: element = PROTOCOL_ERROR; break;
			case 6: element = SERVER_ERROR; break;
			case 7: element = INVALID_CERTIFICATE; break;
			case 8: element = CERTIFICATE_LIMIT_REACHED; break;
			case 9: element = DISTRIBUTION_LIST_FAILURE; break;
			default: element = new StatusElement(value, "Unknown status"); break;
		}
    	return(element);
    }

    /**
     * Integer.parseInt throws NumberFormatException on empty or non-numeric text. Nothing here
     * catches it, unlike the count parsers, so it reaches the caller.
     */
    static StatusElement getInstance(String value) { return(getInstance(Integer.parseInt(value))); }

    public static StatusElement createInstance(Element element) {
        // An element without children passes "", which takes the throwing path above.
        return(getInstance(element.getChildCount() > 0 ? (String) element.getChild(0) : ""));
    }

    public Namespace targetNamespace() { return(TARGET_NAMESPACE); }

    public String tagName() { return("Status"); }
}
