/*
 * Maps the numeric Status of a Search response, or of one store within it, to a shared constant,
 * so results can be checked with ==. createInstance trims and parses the first text child and
 * passes the int to getInstance, which returns the matching entry from ALL or a new instance
 * labelled "Unknown". This class has the same shape as the FolderHierarchy StatusElement, but the
 * codes differ: 3 is SERVER_ERROR here and SPECIAL_FOLDER there, so the two classes' constants
 * must not be mixed.
 */
package com.rentebex.eas.engine.protocol.namespace.Search;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Status of a Search or of one store in it.
 */
public final class StatusElement extends EnumerationElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Status";

    public static final StatusElement SUCCESS = new StatusElement(1, "Success.");
    public static final StatusElement INVALID_REQUEST = new StatusElement(2, "Invalid request.");
    public static final StatusElement SERVER_ERROR = new StatusElement(3, "Server error.");
    public static final StatusElement BAD_LINK = new StatusElement(4, "Bad link.");
    public static final StatusElement ACCESS_DENIED = new StatusElement(5, "Access denied.");
    public static final StatusElement NOT_FOUND = new StatusElement(6, "Not found.");
    public static final StatusElement CONNECTION_FAILED = new StatusElement(7, "Connection failed.");
    public static final StatusElement TOO_COMPLEX = new StatusElement(8, "The search query is too complex.");
    /**
     * Code 9 has no constant, so getInstance(9) returns a fresh instance whose outline is "9
     * (Unknown)" and which is not == to any constant.
     */
    public static final StatusElement TIMED_OUT = new StatusElement(10, "The search timed out.");
    public static final StatusElement FOLDER_SYNC_REQUIRED = new StatusElement(11, "The folder hierarchy is out of date.");
    public static final StatusElement END_OF_RANGE = new StatusElement(12, "The requested range is past the end of the results.");
    public static final StatusElement ACCESS_BLOCKED = new StatusElement(13, "Access is blocked to the specified resource.");
    public static final StatusElement CREDENTIALS_REQUIRED = new StatusElement(14, "Credentials are required to access the resource.");

    /**
     * Only codes listed in this array resolve to constants; a constant left out of it would never
     * be returned by getInstance.
     */
    private static final StatusElement[] ALL = { SUCCESS, INVALID_REQUEST, SERVER_ERROR, BAD_LINK, ACCESS_DENIED, NOT_FOUND, CONNECTION_FAILED, TOO_COMPLEX, TIMED_OUT, FOLDER_SYNC_REQUIRED, END_OF_RANGE, ACCESS_BLOCKED, CREDENTIALS_REQUIRED };

    private StatusElement(int code, String description) {
        super(code, description);
    }

    /** A code without a constant gets its own instance, never == to a constant. */
    public static StatusElement getInstance(int code) {
        for (StatusElement s : ALL) {
            if (s.enumValue() == code) return s;
        }
        return new StatusElement(code, "Unknown");
    }

    /** Non-numeric text gives null. */
    public static StatusElement createInstance(Element e) {
        try {
            // For example, text "11" gives FOLDER_SYNC_REQUIRED, while empty or non-numeric text
            // returns null.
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
