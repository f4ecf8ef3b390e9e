/*
 * Maps the Class values of a Ping folder to a fixed set of shared instances, so callers can
 * compare a class by reference against EMAIL, CALENDAR, CONTACTS, TASKS and NOTES. One lookup
 * resolves the text of a parsed value. The other resolves a numeric folder type through the
 * EasConstants folder-type tests. Both return null when nothing matches.
 */
package com.rentebex.eas.engine.protocol.namespace.Ping;

import com.rentebex.eas.EasConstants;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

/**
 * Ping class.
 */
public final class ClassElement extends StringElement implements TargetNamespace {
    /**
     * Matching is exact and case-sensitive, so "email" logs an error to standard error and yields
     * null, while a null value throws NullPointerException from the equals call.
     */
    public static ClassElement getInstance(final String value) {
        ClassElement element;

        if (value.equals("Email")) {
            element = EMAIL;
        } else if (value.equals("Contacts")) {
            element = CONTACTS;
        } else if (value.equals("Calendar")) {
            element = CALENDAR;
        } else if (value.equals("Tasks")) {
            element = TASKS;
        } else if (value.equals("Notes")) {
            element = NOTES;
        } else {
            System.err.println("Unknown Class: " + value);
            element = null;
        }

        return element;
    }

    /**
     * The tests run in the order mail, calendar, contacts, tasks, notes, so a type accepted by
     * more than one test maps to the first one that accepts it; an unmatched type returns null
     * without logging.
     */
    public static ClassElement getInstnace(final int folderType) {
        ClassElement element;

        if (EasConstants.FolderTypes.isMailFolder(folderType)) {
            element = EMAIL;
        } else if (EasConstants.FolderTypes.isCalendarFolder(folderType)) {
            element = CALENDAR;
        } else if (EasConstants.FolderTypes.isContactsFolder(folderType)) {
            element = CONTACTS;
        } else if (EasConstants.FolderTypes.isTasksFolder(folderType)) {
            element = TASKS;
        } else if (EasConstants.FolderTypes.isNotesFolder(folderType)) {
            element = NOTES;
        } else {
            element = null;
        }

        return element;
    }

    /**
     * Private, so the five constants below are the only instances.
     */
    private ClassElement(final String value) {
        super(value);
    }

    /**
     * TargetNamespace.
     */
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    /**
     * @see com.rentebex.eas.engine.protocol.namespace.BaseElement.
     */
    public String tagName() {
        return ELEMENT_TAG;
    }

    public static final String ELEMENT_TAG = "Class";
    // Define all possible values.
    public static final ClassElement EMAIL = new ClassElement("Email");
    public static final ClassElement CALENDAR = new ClassElement("Calendar");
    public static final ClassElement CONTACTS = new ClassElement("Contacts");
    public static final ClassElement TASKS = new ClassElement("Tasks");
    public static final ClassElement NOTES = new ClassElement("Notes");
}
