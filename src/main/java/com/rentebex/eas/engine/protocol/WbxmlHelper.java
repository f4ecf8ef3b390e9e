/*
 * Builds a WBXML pull parser that knows every EAS code page. The parser's constructor qualifies
 * each tag-table entry with its page's namespace, so every element name carries its page, as in
 * "Email:Subject". setInput peeks at the document header to refuse a string table, then replays
 * those bytes to kxml2. next and nextToken both route each event through opaqueToText, which turns
 * OPAQUE data into a TEXT event and stores that text for getEventType and getText. getName and
 * getNamespace split the qualified name back into its tag and its page prefix.
 */
package com.rentebex.eas.engine.protocol;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.kxml2.wap.WbxmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * The EAS WBXML code pages and the factories of the WBXML parser and serializer. The entry at
 * index i of a tag table is the tag with token i + 5; page p's namespace is NAMESPACE_TABLE[p].
 */
public abstract class WbxmlHelper {

    /**
     * By the index rule, "Sync" at index 0 is token 5 (0x05) and "Fetch" at index 5 is token 10
     * (0x0A).
     */
    public static final String[] TAGS_FOR_AIR_SYNC = {
        "Sync", "Responses", "Add", "Change", "Delete", "Fetch", "SyncKey", "ClientId", "ServerId",
        "Status", "Collection", "Class", "Version", "CollectionId", "GetChanges", "MoreAvailable",
        "WindowSize", "Commands", "Options", "FilterType", "Truncation", "RtfTruncation",
        "Conflict", "Collections", "ApplicationData", "DeletesAsMoves", "NotifyGUID", "Supported",
        "SoftDelete", "MIMESupport", "MIMETruncation", "Wait", "Limit", "Partial",
        "ConversationMode", "MaxItems", "HeartbeatInterval",
    };

    public static final String[] TAGS_FOR_CONTACTS = {
        "Anniversary", "AssistantName", "AssistantTelephoneNumber", "Birthday", "Body", "BodySize",
        "BodyTruncated", "Business2TelephoneNumber", "BusinessAddressCity",
        "BusinessAddressCountry", "BusinessAddressPostalCode", "BusinessAddressState",
        "BusinessAddressStreet", "BusinessFaxNumber", "BusinessTelephoneNumber",
        "CarTelephoneNumber", "Categories", "Category", "Children", "Child", "CompanyName",
        "Department", "Email1Address", "Email2Address", "Email3Address", "FileAs", "FirstName",
        "Home2TelephoneNumber", "HomeAddressCity", "HomeAddressCountry", "HomeAddressPostalCode",
        "HomeAddressState", "HomeAddressStreet", "HomeFaxNumber", "HomeTelephoneNumber", "JobTitle",
        "LastName", "MiddleName", "MobileTelephoneNumber", "OfficeLocation", "OtherAddressCity",
        "OtherAddressCountry", "OtherAddressPostalCode", "OtherAddressState", "OtherAddressStreet",
        "PagerNumber", "RadioTelephoneNumber", "Spouse", "Suffix", "Title", "Webpage",
        "YomiCompanyName", "YomiFirstName", "YomiLastName", "CompressedRTF", "Picture", "Alias",
        "WeightedRank",
    };

    public static final String[] TAGS_FOR_EMAIL = {
        "Attachment", "Attachments", "AttName", "AttSize", "AttOId", "AttMethod", "AttRemoved",
        "Body", "BodySize", "BodyTruncated", "DateReceived", "DisplayName", "DisplayTo",
        "Importance", "MessageClass", "Subject", "Read", "To", "CC", "From", "ReplyTo",
        "AllDayEvent", "Categories", "Category", "DTStamp", "EndTime", "InstanceType",
        "IntDBusyStatus", "Location", "MeetingRequest", "Organizer", "RecurrenceId", "Reminder",
        "ResponseRequested", "Recurrences", "Recurrence", "Recurrence_Type", "Recurrence_Until",
        "Recurrence_Occurrences", "Recurrence_Interval", "Recurrence_DayOfWeek",
        "Recurrence_DayOfMonth", "Recurrence_WeekOfMonth", "Recurrence_MonthOfYear", "StartTime",
        "Sensitivity", "TimeZone", "GlobalObjId", "ThreadTopic", "MIMEData", "MIMETruncated",
        "MIMESize", "InternetCPID", "Flag", "FlagStatus", "ContentClass", "FlagType",
        "CompleteTime", "DisallowNewTimeProposal",
    };

    public static final String[] TAGS_FOR_AIR_NOTIFY = {
        "Notify", "Notification", "Version", "Lifetime", "DeviceInfo", "Enable", "Folder",
        "ServerId", "DeviceAddress", "ValidCarrierProfiles", "Carrier", "Status", "Responses",
        "Devices", "Device", "Id", "Expiry", "NotifyGUID", "FriendlyName",
    };

    public static final String[] TAGS_FOR_CALENDAR = {
        "TimeZone", "AllDayEvent", "Attendees", "Attendee", "Attendee_Email", "Attendee_Name",
        "Body", "BodyTruncated", "BusyStatus", "Categories", "Category", "Compressed_RTF",
        "DTStamp", "EndTime", "Exception", "Exceptions", "Exception_IsDeleted",
        "Exception_StartTime", "Location", "MeetingStatus", "Organizer_Email", "Organizer_Name",
        "Recurrence", "Recurrence_Type", "Recurrence_Until", "Recurrence_Occurrences",
        "Recurrence_Interval", "Recurrence_DayOfWeek", "Recurrence_DayOfMonth",
        "Recurrence_WeekOfMonth", "Recurrence_MonthOfYear", "Reminder_MinsBefore", "Sensitivity",
        "Subject", "StartTime", "UID", "Attendee_Status", "Attendee_Type", "Attachment",
        "Attachments", "AttName", "AttSize", "AttOid", "AttMethod", "AttRemoved", "DisplayName",
        "DisallowNewTimeProposal", "ResponseRequested", "AppointmentReplyTime", "ResponseType",
        "CalendarType", "IsLeapMonth", "FirstDayOfWeek", "OnlineMeetingConfLink",
        "OnlineMeetingExternalLink",
    };

    public static final String[] TAGS_FOR_MOVE = {
        "MoveItems", "Move", "SrcMsgId", "SrcFldId", "DstFldId", "Response", "Status", "DstMsgId",
    };

    public static final String[] TAGS_FOR_ITEM_ESTIMATE = {
        "GetItemEstimate", "Version", "Collections", "Collection", "Class", "CollectionId",
        "DateTime", "Estimate", "Response", "Status",
    };

    public static final String[] TAGS_FOR_FOLDER_HIERARCHY = {
        "Folders", "Folder", "DisplayName", "ServerId", "ParentId", "Type", "Response", "Status",
        "ContentClass", "Changes", "Add", "Delete", "Update", "SyncKey", "FolderCreate",
        "FolderDelete", "FolderUpdate", "FolderSync", "Count", "Version",
    };

    public static final String[] TAGS_FOR_MEETING_RESPONSE = {
        "CalId", "CollectionId", "MeetingResponse", "ReqId", "Request", "Result", "Status",
        "UserResponse", "Version", "InstanceId",
    };

    public static final String[] TAGS_FOR_TASKS = {
        "Body", "BodySize", "BodyTruncated", "Categories", "Category", "Complete", "DateCompleted",
        "DueDate", "UTCDueDate", "Importance", "Recurrence", "RecurrenceType", "RecurrenceStart",
        "RecurrenceUntil", "RecurrenceOccurrences", "RecurrenceInterval", "RecurrenceDayOfMonth",
        "RecurrenceDayOfWeek", "RecurrenceWeekOfMonth", "RecurrenceMonthOfYear",
        "RecurrenceRegenerate", "RecurrenceDeadOccur", "ReminderSet", "ReminderTime", "Sensitivity",
        "StartDate", "UTCStartDate", "Subject", "CompressedRTF", "OrdinalDate", "SubOrdinalDate",
        "CalendarType", "IsLeapMonth", "FirstDayOfWeek",
    };

    public static final String[] TAGS_FOR_RESOLVE_RECIPIENTS = {
        "ResolveRecipients", "Response", "Status", "Type", "Recipient", "DisplayName",
        "EmailAddress", "Certificates", "Certificate", "MiniCertificate", "Options", "To",
        "CertificateRetrieval", "RecipientCount", "MaxCertificates", "MaxAmbiguousRecipients",
        "CertificateCount", "Availability", "StartTime", "EndTime", "MergedFreeBusy", "Picture",
        "MaxSize", "Data", "MaxPictures",
    };

    public static final String[] TAGS_FOR_VALIDATE_CERT = {
        "ValidateCert", "Certificates", "Certificate", "CertificateChain", "CheckCRL", "Status",
    };

    public static final String[] TAGS_FOR_CONTACTS2 = {
        "CustomerId", "GovernmentId", "IMAddress", "IMAddress2", "IMAddress3", "ManagerName",
        "CompanyMainPhone", "AccountName", "NickName", "MMS",
    };

    public static final String[] TAGS_FOR_PING = {
        "Ping", "AutdState", "Status", "HeartbeatInterval", "Folders", "Folder", "Id", "Class",
        "MaxFolders",
    };

    /**
     * The null at index 13 holds an empty slot, so "AttachmentsEnabled" at index 14 keeps token 19
     * (0x13); removing it would shift every later tag onto the wrong token.
     */
    public static final String[] TAGS_FOR_PROVISION = {
        "Provision", "Policies", "Policy", "PolicyType", "PolicyKey", "Data", "Status",
        "RemoteWipe", "EASProvisionDoc", "DevicePasswordEnabled",
        "AlphanumericDevicePasswordRequired", "RequireStorageCardEncryption", "PasswordRecoveryEnabled",
        null, "AttachmentsEnabled", "MinDevicePasswordLength", "MaxInactivityTimeDeviceLock",
        "MaxDevicePasswordFailedAttempts", "MaxAttachmentSize", "AllowSimpleDevicePassword",
        "DevicePasswordExpiration", "DevicePasswordHistory", "AllowStorageCard", "AllowCamera",
        "RequireDeviceEncryption", "AllowUnsignedApplications", "AllowUnsignedInstallationPackages",
        "MinDevicePasswordComplexCharacters", "AllowWiFi", "AllowTextMessaging",
        "AllowPOPIMAPEmail", "AllowBluetooth", "AllowIrDA", "RequireManualSyncWhenRoaming",
        "AllowDesktopSync", "MaxCalendarAgeFilter", "AllowHTMLEmail", "MaxEmailAgeFilter",
        "MaxEmailBodyTruncationSize", "MaxEmailHTMLBodyTruncationSize",
        "RequireSignedSMIMEMessages", "RequireEncryptedSMIMEMessages",
        "RequireSignedSMIMEAlgorithm", "RequireEncryptionSMIMEAlgorithm",
        "AllowSMIMEEncryptionAlgorithmNegotiation", "AllowSMIMESoftCerts", "AllowBrowser",
        "AllowConsumerEmail", "AllowRemoteDesktop", "AllowInternetSharing",
        "UnapprovedInROMApplicationList", "ApplicationName", "ApprovedApplicationList", "Hash",
    };

    /**
     * The nulls at indexes 1 and 17 keep "Store" at token 7 and "DeepTraversal" at token 23.
     */
    public static final String[] TAGS_FOR_SEARCH = {
        "Search", null, "Store", "Name", "Query", "Options", "Range", "Status", "Response",
        "Result", "Properties", "Total", "EqualTo", "Value", "And", "Or", "FreeText", null,
        "DeepTraversal", "LongId", "RebuildResults", "LessThan", "GreaterThan", "Schema",
        "Supported", "UserName", "Password", "ConversationId", "Picture", "MaxSize", "MaxPictures",
    };

    public static final String[] TAGS_FOR_GAL = {
        "DisplayName", "Phone", "Office", "Title", "Company", "Alias", "FirstName", "LastName",
        "HomePhone", "MobilePhone", "EmailAddress", "Picture", "Status", "Data",
    };

    public static final String[] TAGS_FOR_AIR_SYNC_BASE = {
        "BodyPreference", "Type", "TruncationSize", "AllOrNone", null, "Body", "Data",
        "EstimatedDataSize", "Truncated", "Attachments", "Attachment", "DisplayName",
        "FileReference", "Method", "ContentId", "ContentLocation", "IsInline", "NativeBodyType",
        "ContentType", "Preview", "BodyPartPreference", "BodyPart", "Status",
    };

    public static final String[] TAGS_FOR_SETTINGS = {
        "Settings", "Status", "Get", "Set", "Oof", "OofState", "StartTime", "EndTime", "OofMessage",
        "AppliesToInternal", "AppliesToExternalKnown", "AppliesToExternalUnknown", "Enabled",
        "ReplyMessage", "BodyType", "DevicePassword", "Password", "DeviceInformation", "Model",
        "IMEI", "FriendlyName", "OS", "OSLanguage", "PhoneNumber", "UserInformation",
        "EmailAddresses", "SMTPAddress", "UserAgent", "EnableOutboundSMS", "MobileOperator",
        "PrimarySmtpAddress", "Accounts", "Account", "AccountId", "AccountName", "UserDisplayName",
        "SendDisabled", null, "RightsManagementInformation",
    };

    public static final String[] TAGS_FOR_DOCUMENT_LIBRARY = {
        "LinkId", "DisplayName", "IsFolder", "CreationDate", "LastModifiedDate", "IsHidden",
        "ContentLength", "ContentType",
    };

    public static final String[] TAGS_FOR_ITEM_OPERATIONS = {
        "ItemOperations", "Fetch", "Store", "Options", "Range", "Total", "Properties", "Data",
        "Status", "Response", "Version", "Schema", "Part", "EmptyFolderContents",
        "DeleteSubFolders", "UserName", "Password", "Move", "DstFldId", "ConversationId",
        "MoveAlways",
    };

    public static final String[] TAGS_FOR_COMPOSE_MAIL = {
        "SendMail", "SmartForward", "SmartReply", "SaveInSentItems", "ReplaceMime", null, "Source",
        "FolderId", "ItemId", "LongId", "InstanceId", "MIME", "ClientId", "Status", "AccountId",
    };

    public static final String[] TAGS_FOR_MAIL2 = {
        "UmCallerID", "UmUserNotes", "UmAttDuration", "UmAttOrder", "ConversationId",
        "ConversationIndex", "LastVerbExecuted", "LastVerbExecutionTime", "ReceivedAsBcc", "Sender",
        "CalendarType", "IsLeapMonth", "AccountId", "FirstDayOfWeek", "MeetingMessageType",
    };

    public static final String[] TAGS_FOR_NOTES = {
        "Subject", "MessageClass", "LastModifiedDate", "Categories", "Category",
    };

    public static final String[] TAGS_FOR_RIGHTS_MANAGEMENT = {
        "RightsManagementSupport", "RightsManagementTemplates", "RightsManagementTemplate",
        "RightsManagementLicense", "EditAllowed", "ReplyAllowed", "ReplyAllAllowed",
        "ForwardAllowed", "ModifyRecipientsAllowed", "ExtractAllowed", "PrintAllowed",
        "ExportAllowed", "ProgrammaticAccessAllowed", "Owner", "ContentExpiryDate", "TemplateID",
        "TemplateName", "TemplateDescription", "ContentOwner", "RemoveRightsManagementProtection",
    };

    /** Namespace of each code page, indexed by page number. */
    public static final String[] NAMESPACE_TABLE = {
        "AirSync:", "Contacts:", "Email:", "AirNotify:", "Calendar:", "Move:", "GetItemEstimate:",
        "FolderHierarchy:", "MeetingResponse:", "Tasks:", "ResolveRecipients:", "ValidateCert:",
        "Contacts2:", "Ping:", "Provision:", "Search:", "GAL:", "AirSyncBase:", "Settings:",
        "DocumentLibrary:", "ItemOperations:", "ComposeMail:", "Email2:", "Notes:",
        "RightsManagement:",
    };

    /**
     * Page p is built from TAG_TABLES[p] and NAMESPACE_TABLE[p] together, so the two arrays must
     * list the pages in the same order. NAMESPACE_TABLE must also have at least as many entries as
     * this array, or the constructor fails with an index error.
     */
    private static final String[][] TAG_TABLES = {
        TAGS_FOR_AIR_SYNC, TAGS_FOR_CONTACTS, TAGS_FOR_EMAIL, TAGS_FOR_AIR_NOTIFY, TAGS_FOR_CALENDAR,
        TAGS_FOR_MOVE, TAGS_FOR_ITEM_ESTIMATE, TAGS_FOR_FOLDER_HIERARCHY, TAGS_FOR_MEETING_RESPONSE,
        TAGS_FOR_TASKS, TAGS_FOR_RESOLVE_RECIPIENTS, TAGS_FOR_VALIDATE_CERT, TAGS_FOR_CONTACTS2,
        TAGS_FOR_PING, TAGS_FOR_PROVISION, TAGS_FOR_SEARCH, TAGS_FOR_GAL, TAGS_FOR_AIR_SYNC_BASE,
        TAGS_FOR_SETTINGS, TAGS_FOR_DOCUMENT_LIBRARY, TAGS_FOR_ITEM_OPERATIONS, TAGS_FOR_COMPOSE_MAIL,
        TAGS_FOR_MAIL2, TAGS_FOR_NOTES, TAGS_FOR_RIGHTS_MANAGEMENT
    };

    /**
     * Returns a WBXML pull parser that knows every EAS code page. Each element reports its code
     * page's namespace (e.g. "AirSync:") whatever namespaceAware says, so elements of the same
     * name on different pages stay apart.
     */
    public static XmlPullParser createParser(final boolean namespaceAware) {
        // A fresh parser is returned on each call, because mText and mOpenTag are per-document
        // state.
        return new EasWbxmlParser();
    }

    public static XmlSerializer createSerializer() {
        return new WbxmlSerializer();
    }

    /**
     * kxml2's WBXML parser with the EAS tables. Each table entry is registered as "Page:Tag" and
     * split again on the way out; OPAQUE data is given as text (base64 where the serializer takes
     * base64), and a document with a string table is refused, since EAS does not use one.
     */
    static final class EasWbxmlParser extends WbxmlParser {
        /**
         * Holds the text of the current OPAQUE event, and null for any other event; getEventType
         * and getText check it before asking kxml2.
         */
        private String mText;
        /**
         * Holds the qualified name of the latest start tag, such as "Email2:ConversationId". It
         * starts as "" so the equals checks in opaqueToText have a non-null value before the first
         * tag.
         */
        private String mOpenTag = "";

        EasWbxmlParser() {
            for (int page = 0; page < TAG_TABLES.length; page++) {
                String[] table = TAG_TABLES[page];
                String[] qualified = new String[table.length];
                for (int i = 0; i < table.length; i++) {
                    // Page 2's "Subject" becomes "Email:Subject". Null entries stay null, so the
                    // slot remains empty and the following tokens keep their positions.
                    qualified[i] = (table[i] == null) ? null : NAMESPACE_TABLE[page] + table[i];
                }
                setTagTable(page, qualified);
            }
        }

        /** Reads the header ahead, to refuse a string table, then hands the whole stream on. */
        @Override
        public void setInput(InputStream in, String encoding) throws XmlPullParserException {
            try {
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                // readByte does not record the byte itself, so the version byte is written to head
                // here. readMbInt records each byte it reads.
                head.write(readByte(in, head)); // version
                int publicId = readMbInt(in, head);
                // A public id of 0 means the next multi-byte integer is the public id's index into
                // the string table, so it is read past as well.
                if (publicId == 0) readMbInt(in, head);
                readMbInt(in, head); // charset
                // This is the string table length; any nonzero value stops parsing before kxml2
                // sees the document.
                if (readMbInt(in, head) != 0) {
                    throw new XmlPullParserException("ActiveSync do not use String tables");
                }
                // The header bytes already consumed are put back in front of the rest of the
                // stream, so kxml2 reads the complete document from its first byte.
                super.setInput(new SequenceInputStream(new ByteArrayInputStream(head.toByteArray()), in), encoding);
            } catch (IOException e) {
                // Errors such as a premature end of stream reach the caller as an
                // XmlPullParserException, with the IOException kept as its cause.
                throw new XmlPullParserException(e.getMessage(), this, e);
            }
        }

        private static int readByte(InputStream in, ByteArrayOutputStream head) throws IOException {
            int b = in.read();
            // read() returns -1 at end of stream, so a truncated header fails here instead of
            // becoming a byte value.
            if (b < 0) throw new IOException("Unexpected EOF");
            return b;
        }

        /**
         * Reads a WBXML multi-byte integer: each byte adds 7 bits, and a set high bit means
         * another byte follows. For example, 0x81 then 0x20 gives (1 << 7) | 0x20 = 160.
         */
        private static int readMbInt(InputStream in, ByteArrayOutputStream head) throws IOException {
            int b, v = 0;
            do {
                b = readByte(in, head);
                head.write(b);
                v = (v << 7) | (b & 0x7f);
            } while ((b & 0x80) != 0);
            return v;
        }

        @Override
        public int nextToken() throws XmlPullParserException, IOException {
            // Both next and nextToken go through opaqueToText, so OPAQUE data is reported as TEXT
            // whichever method the caller uses.
            return opaqueToText(super.nextToken());
        }

        @Override
        public int next() throws XmlPullParserException, IOException {
            return opaqueToText(super.next());
        }

        private int opaqueToText(int type) throws XmlPullParserException {
            // Clearing this on every event keeps the previous OPAQUE text from showing through
            // getText or getEventType on later events.
            mText = null;
            // super.getName() is used here because it keeps the page prefix, which the base64 test
            // below needs; this class's getName drops it.
            if (type == START_TAG) mOpenTag = super.getName();
            // 0xC3 is the WBXML OPAQUE token, which kxml2 reports as a WAP extension and whose
            // data it returns as a byte array.
            if (type == WAP_EXTENSION && getWapCode() == 0xC3) {
                byte[] data = (byte[]) getWapExtensionData();
                // These four conversation fields are compared with their page prefix, so a
                // ConversationId on any other page is not base64-encoded.
                boolean base64 = mOpenTag.equals("Email2:ConversationId") || mOpenTag.equals("Email2:ConversationIndex")
                        || mOpenTag.equals("Search:ConversationId") || mOpenTag.equals("ItemOperations:ConversationId");
                // Every other OPAQUE payload is decoded with new String(data), which uses the
                // platform's default charset.
                mText = base64 ? Base64.encodeToString(data, Base64.NO_WRAP) : new String(data);
                // The caller gets TEXT instead of the WAP_EXTENSION event that kxml2 produced.
                return TEXT;
            }
            return type;
        }

        @Override
        public int getEventType() throws XmlPullParserException {
            // Reports TEXT while OPAQUE text is held, to stay consistent with the event type that
            // next() returned.
            return mText != null ? TEXT : super.getEventType();
        }

        @Override
        public String getText() {
            // Returns the converted OPAQUE text when there is one; otherwise kxml2's own text.
            return mText != null ? mText : super.getText();
        }

        @Override
        public String getName() {
            String name = super.getName();
            int colon = (name == null) ? -1 : name.indexOf(':');
            // "AirSync:Sync" gives "Sync". A name with no colon is returned unchanged, and null
            // stays null.
            return colon < 0 ? name : name.substring(colon + 1);
        }

        @Override
        public String getNamespace() {
            String name = super.getName();
            int colon = (name == null) ? -1 : name.indexOf(':');
            // Keeps the colon, so "AirSync:Sync" gives "AirSync:", which matches the
            // NAMESPACE_TABLE entry. A null name or one with no colon gives "".
            return colon < 0 ? "" : name.substring(0, colon + 1);
        }
    }
}
