/*
 * Maps the numeric Status of an AirSync Sync response to shared constants. createInstance parses
 * the element's first child, trimmed, into an int, and getInstance looks that code up in ALL.
 * Known codes therefore compare with ==, and any other code gets a fresh instance described as
 * Unknown.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Status of a Sync, of a collection in it, or of one item change.
 */
public final class StatusElement extends EnumerationElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Status";

    public static final StatusElement SUCCESS = new StatusElement(1, "Success.");
    public static final StatusElement INVALID_SYNC_KEY = new StatusElement(3, "Invalid or mismatched synchronization key.");
    public static final StatusElement PROTOCOL_ERROR = new StatusElement(4, "Protocol error.");
    public static final StatusElement SERVER_ERROR = new StatusElement(5, "Server error.");
    public static final StatusElement CONVERSION_ERROR = new StatusElement(6, "Error in client/server conversion.");
    public static final StatusElement CONFLICT = new StatusElement(7, "Conflict matching the client and server object.");
    public static final StatusElement OBJECT_NOT_FOUND = new StatusElement(8, "Object not found.");
    public static final StatusElement OUT_OF_SPACE = new StatusElement(9, "The Sync command cannot be completed.");
    public static final StatusElement FOLDER_HIERARCHY_CHANGED = new StatusElement(12, "The folder hierarchy has changed.");
    public static final StatusElement INCOMPLETE_REQUEST = new StatusElement(13, "The Sync command request is not complete.");
    public static final StatusElement INVALID_WAIT = new StatusElement(14, "Invalid Wait or HeartbeatInterval value.");
    public static final StatusElement INVALID_REQUEST = new StatusElement(15, "Too many collections are included in the Sync request.");
    public static final StatusElement RETRY = new StatusElement(16, "Something on the server caused a retriable error.");

    /**
     * getInstance searches only this array, so a new constant must also be added here or its code
     * comes back as a separate Unknown instance. The codes are distinct, so their order does not
     * matter.
     */
    private static final StatusElement[] ALL = { SUCCESS, INVALID_SYNC_KEY, PROTOCOL_ERROR, SERVER_ERROR, CONVERSION_ERROR, CONFLICT, OBJECT_NOT_FOUND, OUT_OF_SPACE, FOLDER_HIERARCHY_CHANGED, INCOMPLETE_REQUEST, INVALID_WAIT, INVALID_REQUEST, RETRY };

    private StatusElement(int code, String description) {
        super(code, description);
    }

    /** A code without a constant gets its own instance, never == to a constant. */
    public static StatusElement getInstance(int code) {
        for (StatusElement s : ALL) {
            // For example, code 12 returns FOLDER_HIERARCHY_CHANGED itself, while code 2, which
            // has no constant, falls through to a new instance.
            if (s.enumValue() == code) return s;
        }
        return new StatusElement(code, "Unknown");
    }

    /** Non-numeric text gives null. */
    public static StatusElement createInstance(Element e) {
        try {
            // An element with no children parses the empty string, which throws and yields null,
            // as does text beyond the int range. Text of " 7 " trims to 7 and gives CONFLICT.
            return getInstance(Integer.parseInt(((e.getChildCount() > 0) ? (String) e.getChild(0) : "").trim()));
        } catch (NumberFormatException ex) {
            return null;
        }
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
