/*
 * Maps the numeric Status value of a folder-hierarchy command to a shared constant, so callers can
 * test a result with == against SUCCESS, INVALID_SYNC_KEY and the rest. createInstance reads the
 * element's first child as text, trims and parses it, and hands the number to getInstance.
 * getInstance scans ALL in order and, for a code it lacks, makes a fresh instance. Text that does
 * not parse as an int yields null instead of an instance.
 */
package com.rentebex.eas.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Status of a FolderSync, FolderCreate, FolderUpdate or FolderDelete.
 */
public final class StatusElement extends EnumerationElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Status";

    public static final StatusElement SUCCESS = new StatusElement(1, "Success.");
    public static final StatusElement ALREADY_EXISTS = new StatusElement(2, "A folder with that name already exists, or the folder is a special folder.");
    public static final StatusElement SPECIAL_FOLDER = new StatusElement(3, "The specified folder is a special system folder.");
    public static final StatusElement NOT_EXIST = new StatusElement(4, "The specified folder does not exist.");
    public static final StatusElement PARENT_NOT_FOUND = new StatusElement(5, "The parent folder does not exist.");
    public static final StatusElement SERVER_ERROR = new StatusElement(6, "An error occurred on the server.");
    public static final StatusElement TIMED_OUT = new StatusElement(8, "The request timed out.");
    public static final StatusElement INVALID_SYNC_KEY = new StatusElement(9, "Synchronization key mismatch or invalid synchronization key.");
    public static final StatusElement BAD_REQUEST = new StatusElement(10, "Incorrectly formatted request.");
    public static final StatusElement UNKNOWN_ERROR = new StatusElement(11, "An unknown error occurred.");
    public static final StatusElement CODE_UNKNOWN = new StatusElement(12, "Unusual back-end issue.");

    /**
     * getInstance searches only this array, so a new constant must be listed here too, or lookups
     * for its code return a separate "Unknown" instance. Code 7 has no entry: getInstance(7) gives
     * a new element whose outline is "7 (Unknown)".
     */
    private static final StatusElement[] ALL = { SUCCESS, ALREADY_EXISTS, SPECIAL_FOLDER, NOT_EXIST, PARENT_NOT_FOUND, SERVER_ERROR, TIMED_OUT, INVALID_SYNC_KEY, BAD_REQUEST, UNKNOWN_ERROR, CODE_UNKNOWN };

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
            // An element with no children parses "" and so returns null, while " 9 " trims to "9"
            // and returns INVALID_SYNC_KEY.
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
