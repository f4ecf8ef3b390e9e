/*
 * Turns the numeric Type of a folder into one of nineteen shared constants, so code can branch on
 * the kind of folder with ==, for example type == INBOX. createInstance trims and parses the
 * element's first text child and passes the int to getInstance. getInstance scans ALL and returns
 * the matching constant or, for a code outside 1 to 19, a new instance described as "Unknown".
 */
package com.rentebex.eas.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Type of a folder.
 */
public final class TypeElement extends EnumerationElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Type";

    public static final TypeElement USER_GENERIC = new TypeElement(1, "User-created folder (generic).");
    public static final TypeElement INBOX = new TypeElement(2, "Default Inbox folder.");
    public static final TypeElement DRAFTS = new TypeElement(3, "Default Drafts folder.");
    public static final TypeElement DELETED_ITEMS = new TypeElement(4, "Default Deleted Items folder.");
    public static final TypeElement SENT_ITEMS = new TypeElement(5, "Default Sent Items folder.");
    public static final TypeElement OUTBOX = new TypeElement(6, "Default Outbox folder.");
    public static final TypeElement TASKS = new TypeElement(7, "Default Tasks folder.");
    public static final TypeElement CALENDAR = new TypeElement(8, "Default Calendar folder.");
    public static final TypeElement CONTACTS = new TypeElement(9, "Default Contacts folder.");
    public static final TypeElement NOTES = new TypeElement(10, "Default Notes folder.");
    public static final TypeElement JOURNAL = new TypeElement(11, "Default Journal folder.");
    public static final TypeElement USER_MAIL = new TypeElement(12, "User-created Mail folder.");
    public static final TypeElement USER_CALENDAR = new TypeElement(13, "User-created Calendar folder.");
    public static final TypeElement USER_CONTACTS = new TypeElement(14, "User-created Contacts folder.");
    public static final TypeElement USER_TASKS = new TypeElement(15, "User-created Tasks folder.");
    public static final TypeElement USER_JOURNAL = new TypeElement(16, "User-created Journal folder.");
    public static final TypeElement USER_NOTES = new TypeElement(17, "User-created Notes folder.");
    /**
     * UNKNOWN is the protocol's own code 18 and is a real constant; the "Unknown" instances that
     * getInstance makes for unmatched codes are separate objects and never compare == to it.
     */
    public static final TypeElement UNKNOWN = new TypeElement(18, "Unknown folder type.");
    public static final TypeElement RECIPIENT_INFO_CACHE = new TypeElement(19, "Recipient information cache.");

    /**
     * The lookup in getInstance uses only this array, so any constant added above must also be
     * listed here; the order matters only if two constants shared a code, where the earlier one
     * would win.
     */
    private static final TypeElement[] ALL = { USER_GENERIC, INBOX, DRAFTS, DELETED_ITEMS, SENT_ITEMS, OUTBOX, TASKS, CALENDAR, CONTACTS, NOTES, JOURNAL, USER_MAIL, USER_CALENDAR, USER_CONTACTS, USER_TASKS, USER_JOURNAL, USER_NOTES, UNKNOWN, RECIPIENT_INFO_CACHE };

    private TypeElement(int code, String description) {
        super(code, description);
    }

    /** A code without a constant gets its own instance, never == to a constant. */
    public static TypeElement getInstance(int code) {
        for (TypeElement s : ALL) {
            if (s.enumValue() == code) return s;
        }
        return new TypeElement(code, "Unknown");
    }

    /** Non-numeric text gives null. */
    public static TypeElement createInstance(Element e) {
        try {
            // Text "12" gives USER_MAIL, while "0" or "20" give fresh unmatched instances. Empty
            // or non-numeric text, or a value beyond int range, raises NumberFormatException,
            // which is caught and turned into null.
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
