/*
 * Maps item class names and folder types onto a fixed set of shared Class instances and decides
 * when the element is written into request XML. Because the constructor is private and only the
 * six constants are created, every factory returns one of those singletons or null, so callers
 * such as CollectionElement can compare classes by identity.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.EasConstants;
import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class ClassElement extends StringElement
implements TargetNamespace {

    /**
     * Matching is exact and case-sensitive; an unknown value is reported on standard error and,
     * like null, yields null.
     */
    public static ClassElement createInstance(String value) {
        if (value != null) {
            if (value.equals("Email")) return EMAIL;
            if (value.equals("Contacts")) return CONTACTS;
            if (value.equals("Calendar")) return CALENDAR;
            if (value.equals("Tasks")) return TASKS;
            if (value.equals("Notes")) return NOTES;
            if (value.equals("SMS")) return SMS;

            System.err.println("Invalid Class: " + value);
        }

        return null;
    }

    public static ClassElement createInstnace(int folderType) {
        ClassElement ret = null;
        // Checks run in this order and the first matching folder predicate wins; no folder type
        // maps to SMS, and an unmatched type yields null after a message.
        if (EasConstants.FolderTypes.isMailFolder(folderType)) ret = EMAIL;
        else if (EasConstants.FolderTypes.isCalendarFolder(folderType)) ret = CALENDAR;
        else if (EasConstants.FolderTypes.isContactsFolder(folderType)) ret = CONTACTS;
        else if (EasConstants.FolderTypes.isTasksFolder(folderType)) ret = TASKS;
        else if (EasConstants.FolderTypes.isNotesFolder(folderType)) ret = NOTES;
        else {
            System.err.println("Invalid Class: " + folderType);
        }
        return ret;
    }

    public static ClassElement createInstance(Element element) {
        // A Class node with no child text matches none of the names and yields null.
        String value = element.getChildCount() > 0 ? (String) element.getChild(0) : "";
        return createInstance(value);
    }

    /**
     * Returning sb unchanged writes nothing; the SMS test compares values, so it holds for any
     * instance whose value is SMS. Example: Email with AirSync as the default namespace at 12.1 or
     * later is skipped, but at an earlier version or under another default namespace it is
     * written.
     */
    @Override
    public StringBuffer makeupRequestXML(
            StringBuffer sb, Namespace defaultNamespace,
            Namespace[] declaredNamespace, EASVersion version, BaseElement parent) {
        // In the AirSync namespace from EAS 12.1 on, Class is omitted unless it is SMS.
        return defaultNamespace == Namespace.AIR_SYNC
                && version.compareTo(EASVersion.EAS_12_1) >= 0
                && !value().equals(SMS.value())
                ? sb
                : super.makeupRequestXML(sb, defaultNamespace, declaredNamespace, version, parent);
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    protected String tagName() {
        return ELEMENT_TAG;
    }

    private ClassElement(String value) {
        super(value);
    }

    public static final String ELEMENT_TAG = "Class";

    public static final ClassElement EMAIL = new ClassElement("Email");
    public static final ClassElement CONTACTS = new ClassElement("Contacts");
    public static final ClassElement CALENDAR = new ClassElement("Calendar");
    public static final ClassElement TASKS = new ClassElement("Tasks");
    public static final ClassElement NOTES = new ClassElement("Notes");
    public static final ClassElement SMS = new ClassElement("SMS");

}
