/*
 * Holds one constant per protocol namespace, each pairing a display name, a short prefix and a
 * URI; element classes return one of these from targetNamespace(). Both constructors are private,
 * so no other instances can exist, and identity comparison relies on that. The prefix is set on
 * its own and is not always the lowercased name.
 */
package com.rentebex.eas.engine.protocol.namespace;

/**
 * An EAS namespace (one WBXML code page). value() is the bare name; the XML namespace URI is
 * value()+":", the key the WBXML codec uses (WbxmlHelper.NAMESPACE_TABLE). Instances are compared
 * with ==.
 */
public final class Namespace {
    public static final Namespace AIR_SYNC = new Namespace("AirSync", "airsync");
    public static final Namespace CONTACTS = new Namespace("Contacts", "contacts");
    public static final Namespace EMAIL = new Namespace("Email", "email");
    public static final Namespace AIR_NOTIFY = new Namespace("AirNotify", "airnotify");
    /**
     * The prefix need not match the name: Calendar uses "cal" and GetItemEstimate uses
     * "itemestimate".
     */
    public static final Namespace CAL = new Namespace("Calendar", "cal");
    public static final Namespace MOVE = new Namespace("Move", "move");
    public static final Namespace ITEM_ESTIMATE = new Namespace("GetItemEstimate", "itemestimate");
    public static final Namespace FOLDER_HIERARCHY = new Namespace("FolderHierarchy", "folderhierarchy");
    public static final Namespace MEETING_RESPONSE = new Namespace("MeetingResponse", "meetingresponse");
    public static final Namespace TASKS = new Namespace("Tasks", "tasks");
    public static final Namespace RESOLVE_RECIPIENTS = new Namespace("ResolveRecipients", "resolverecipients");
    public static final Namespace VALIDATE_CERT = new Namespace("ValidateCert", "validatecert");
    public static final Namespace CONTACTS2 = new Namespace("Contacts2", "contacts2");
    public static final Namespace PING = new Namespace("Ping", "ping");
    public static final Namespace PROVISION = new Namespace("Provision", "provision");
    public static final Namespace SEARCH = new Namespace("Search", "search");
    public static final Namespace GAL = new Namespace("GAL", "gal");
    public static final Namespace AIR_SYNC_BASE = new Namespace("AirSyncBase", "airsyncbase");
    public static final Namespace SETTINGS = new Namespace("Settings", "settings");
    public static final Namespace DOCUMENT_LIBRARY = new Namespace("DocumentLibrary", "documentlibrary");
    public static final Namespace ITEM_OPERATIONS = new Namespace("ItemOperations", "itemoperations");
    public static final Namespace COMPOSE_MAIL = new Namespace("ComposeMail", "composemail");
    public static final Namespace EMAIL2 = new Namespace("Email2", "email2");
    public static final Namespace NOTES = new Namespace("Notes", "notes");
    /**
     * RightsManagement has the prefix "rm" while its URI, derived from the name, stays
     * "RightsManagement:".
     */
    public static final Namespace RIGHTS_MANAGEMENT = new Namespace("RightsManagement", "rm");
    /** Autodiscover is plain XML in the request schema's namespace. */
    public static final Namespace AUTODISCOVER = new Namespace("Autodiscover", "autodiscover",
            "http://schemas.microsoft.com/exchange/autodiscover/mobilesync/requestschema/2006");

    private final String mValue;
    private final String mPrefix;
    /**
     * For every constant except AUTODISCOVER, mUri is the name with a colon appended.
     */
    private final String mUri;

    private Namespace(String value, String prefix) {
        // Derives the URI from the name, so FOLDER_HIERARCHY gets "FolderHierarchy:" and PING gets
        // "Ping:"; only AUTODISCOVER goes through the three-argument constructor with a URI of its
        // own.
        this(value, prefix, value + ":");
    }

    private Namespace(String value, String prefix, String uri) {
        mValue = value;
        mPrefix = prefix;
        mUri = uri;
    }

    public String value() {
        return mValue;
    }

    public String prefix() {
        return mPrefix;
    }

    public String uri() {
        return mUri;
    }

    @Override
    public String toString() {
        // Returns the bare name, not the URI, so string concatenation shows "Email" rather than
        // "Email:".
        return mValue;
    }
}
