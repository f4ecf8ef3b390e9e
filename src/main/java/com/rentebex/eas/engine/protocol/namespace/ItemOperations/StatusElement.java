/*
 * Maps the numeric ItemOperations status to shared constants. createInstance reads the node's
 * first child as text, getInstance(String) parses it, and getInstance(int) returns one of
 * seventeen singletons for codes 1 to 17 or a fresh instance for any other code. Because each
 * known code has one object, known codes can be compared by reference, while an unknown code never
 * equals a constant.
 */
package com.rentebex.eas.engine.protocol.namespace.ItemOperations;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * An integer that indicates the status of the {@code Fetch} or {@code EmptyFolderContents} command.
 *
 * <p> StatusElement:</p>
 *      <ol>
 *          <li>DTD definition: {@code ItemOperations:Status = element Status { enum_status_type }}
 *          <li/>A status value of 3 indicates there was a generic server error
 *              <ol>
 *                  <li>3
 *              </ol>
 *      </ol>
 */
public final class StatusElement extends EnumerationElement implements TargetNamespace {

	// Enumerated values
    public final static StatusElement SUCCESS =
            new StatusElement(1,  "Success.");
    public final static StatusElement PROTOCOL_ERROR =
            new StatusElement(2, "Protocol Error - Protocol violation or XML validation error.");
    public final static StatusElement SERVER_ERROR =
            new StatusElement(3, "Server error.");
    public final static StatusElement BAD_URI =
            new StatusElement(4, "Document library access - The specified Uniform Resource Identifier (URI) is bad.");
    public final static StatusElement ACCESS_DENIED =
            new StatusElement(5, "Document library - Access denied.");
    public final static StatusElement OBJECT_NOT_FOUND =
            new StatusElement(6, "Document library - The object was not found.");
    public final static StatusElement CONNECTION_FAILURE =
            new StatusElement(7, "Document library - Failed to connect to the server.");
    public final static StatusElement INVALID_BYTE_RANGE =
            new StatusElement(8, "Document library - The byte-range is invalid or too large.");
    public final static StatusElement UNKNOWN_STORE =
            new StatusElement(9, "Document library - The store is unknown/unsupported.");
    public final static StatusElement EMPTY_FILE =
            new StatusElement(10, "Document library - File is empty.");
    public final static StatusElement TOO_LARGE_DATA =
            new StatusElement(11, "Document library - The requested data size is too large.");
    public final static StatusElement IO_FAILURE =
            new StatusElement(12, "Document library - Failed to download file because of I/O failure.");
    public final static StatusElement INVALID_BODY_PREFERENCE =
            new StatusElement(13, "Mailbox fetch provider - The body preference option is invalid.");
    public final static StatusElement CONVERSION_FAILURE =
            new StatusElement(14, "Mailbox fetch provider - The item failed conversion.");
    public final static StatusElement INVALID_ATTACHMENT =
            new StatusElement(15, "Attachment fetch provider - The attachment or attachment ID is invalid.");
    public final static StatusElement ACCESS_BLOCKED =
            new StatusElement(16, "Policy-related - Server blocked access.");
    public final static StatusElement PARTIAL_SUCCESS =
            new StatusElement(17, "Empty folder contents - Partial success, the command partially completed.");


    /**
     * Private so that instances come only from the constants and from the default branch of
     * getInstance.
     */
    private StatusElement(int value, String name) {
        super(value, name);
    }

    /**
     * Private lookup keyed by the parsed integer; codes 1 to 17 return the matching constant, so 1
     * gives SUCCESS and 17 gives PARTIAL_SUCCESS.
     */
    private static StatusElement getInstance(int value) {
        switch(value) {
            case  1: return SUCCESS;
            case  2: return PROTOCOL_ERROR;
            case  3: return SERVER_ERROR;
            case  4: return BAD_URI;
            case  5: return ACCESS_DENIED;
            case  6: return OBJECT_NOT_FOUND;
            case  7: return CONNECTION_FAILURE;
            case  8: return INVALID_BYTE_RANGE;
            case  9: return UNKNOWN_STORE;
            case 10: return EMPTY_FILE;
            case 11: return TOO_LARGE_DATA;
            case 12: return IO_FAILURE;
            case 13: return INVALID_BODY_PREFERENCE;
            case 14: return CONVERSION_FAILURE;
            case 15: return INVALID_ATTACHMENT;
            case 16: return ACCESS_BLOCKED;
            case 17: return PARTIAL_SUCCESS;
			// A code such as 42 gives a new object with value 42 and the name Unknown status. Each
			// call creates another one, so two unknown results are not the same object.
			default: return new StatusElement(value, "Unknown status");
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException on an empty or non-numeric string, and nothing
     * here catches it, unlike the Part and Total factories, which return null.
     */
    static StatusElement getInstance(String value) {
        return getInstance(Integer.parseInt(value));
    }

    public static StatusElement createInstance(Element status) {
        // An empty Status node passes an empty string, which makes getInstance throw
        // NumberFormatException; a first child that is not a String fails the cast with
        // ClassCastException.
        return getInstance((status.getChildCount() > 0) ? (String) status.getChild(0) : "");
    }


    @Override
    public Namespace targetNamespace() {return TARGET_NAMESPACE;}
    @Override
    public String tagName() {return "Status";}
}
