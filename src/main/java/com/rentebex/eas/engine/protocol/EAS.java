/*
 * Defines, as public static strings, the names this EAS client uses in its protocol traffic: HTTP
 * header names, command names, request parameter keys, content types, and the host and path parts
 * of service endpoints. The class is final, so it cannot be subclassed. Every field is a
 * compile-time constant except ACTIVESYNC_PATH, which code can reassign at run time.
 */
package com.rentebex.eas.engine.protocol;

/**
 * String constants of the EAS protocol.
 */
public final class EAS {
    /**
     * Header name under which an ActiveSync server reports its own server version.
     */
    public static final String SERVER_ACTIVESYNC_VERSION = "MS-Server-ActiveSync";
    public static final String ACCOUNT_UUID = "AccountUuid";
    public static final String MOVE_ITEMS = "MoveItems";
    public static final String PING_COMMAND = "PingCommand";
    public static final String ROUND_TRIP_ID = "RoundTripId";
    public static final String DOMAIN = "Domain";

    public static final String EMAIL_ADDRESS = "EmailAddress";
    /**
     * Request header naming the single protocol version a request is written in.
     */
    public static final String PROTOCOL_VERSION = "MS-ASProtocolVersion";
    /**
     * Response header, plural form, listing every protocol version the server supports.
     */
    public static final String PROTOCOL_VERSIONS = "MS-ASProtocolVersions";
    public static final String VALIDATE_CERT = "ValidateCert";
    public static final String ATTACHMENT_NAME = "AttachmentName";
    /**
     * Unlike every other field it is not final, so it can be reassigned at run time and its value
     * shared by all readers; ACTIVESYNC_DEFAULT_PATH below stays fixed.
     */
    public static String ACTIVESYNC_PATH = "";
    public static final String ACTIVESYNC_DEFAULT_PATH = "/Microsoft-Server-ActiveSync";
    public static final String FOLDER_SYNC = "FolderSync";
    public static final String LONG_ID = "LongId";
    public static final String ACCEPT_LANGUAGE = "Accept-Language";
    public static final String APPLICATION_VERSION = "ApplicationVersion";

    public static final String SEND_MAIL = "SendMail";
    public static final String SMART_FORWARD = "SmartForward";
    public static final String SMART_REPLY = "SmartReply";
    public static final String SAVE_IN_SENT = "SaveInSent";

    /**
     * Content type for raw MIME message bodies, such as mail handed to SendMail.
     */
    public static final String RFC822_TYPE = "message/rfc822";
    /**
     * Content type for request and response bodies encoded as WBXML.
     */
    public static final String WBXML_TYPE = "application/vnd.ms-sync.wbxml";

    public static final String PROVISION = "Provision";
    /**
     * Header that carries the policy key obtained through the Provision command.
     */
    public static final String POLICY_KEY = "X-MS-PolicyKey";
    public static final String DEVICE_TYPE = "DeviceType";
    public static final String DEVICE_ID = "DeviceId";
    public static final String SYNC = "Sync";
    public static final String GET_ATTACHMENT = "GetAttachment";
    public static final String USER = "User";
    public static final String PASSWORD = "Password";
    public static final String HOST = "Host";
    public static final String COLLECTION_ID = "CollectionId";
    public static final String ITEM_ID = "ItemId";
    public static final String AUTHORIZATION = "Authorization";
    /**
     * The trailing space lets the Base64-encoded credentials be appended directly to form an
     * Authorization header value.
     */
    public static final String AUTHORIZATION_BASIC = "Basic ";
    public static final String PING = "Ping";
    public static final String AUTODISCOVER = "Autodiscover";
    public static final String AUTODISCOVER_PATH = "/autodiscover/autodiscover.xml";
    /**
     * XML namespace of the mobilesync Autodiscover response schema, used together with
     * AUTODISCOVER_PATH.
     */
    public static final String AUTODISCOVER_SCHEMA = "http://schemas.microsoft.com/exchange/autodiscover/mobilesync/responseschema/2006";
    /**
     * Request parameter key that names the command being sent.
     */
    public static final String COMMAND = "Cmd";
    public static final String USE_SSL = "UseSSL";
    public static final String USE_TRUST_SSL = "UseTrustSSL";
    public static final String PORT = "Port";
    public static final String ACTIVATION_HOST = "service.activation.example";
    public static final String ACTIVATION_PATH = "/activate/activesync";
    public static final String GET_HIERARCHY = "GetHierarchy";
    public static final String CREATE_COLLECTION = "CreateCollection";
    public static final String DELETE_COLLECTION = "DeleteCollection";
    public static final String MOVE_COLLECTION = "MoveCollection";
    public static final String PARENT_ID = "ParentId";
    public static final String COLLECTION_NAME = "CollectionName";
    public static final String CLIENT_CERT_ALIAS = "ClientCertAlias";
    public static final String OCCURRENCE = "Occurrence";
    public static final String USE_PROXY = "UseProxy";

    public static final String ITEM_OPERATIONS = "ItemOperations";
    public static final String FOLDER_OPERATIONS = "FolderOperations";
    public static final String GET_ITEM_ESTIMATE = "GetItemEstimate";
    public static final String RESOLVE_RECIPIENTS = "ResolveRecipients";
    public static final String SEARCH = "Search";
    public static final String SETTINGS = "Settings";
    /**
     * Response header listing the commands the server accepts.
     */
    public static final String PROTOCOL_COMMANDS = "MS-ASProtocolCommands";
    public static final String UPGRADE_HOST = "api.vendor.example";
    public static final String UPGRADE_PATH = "/service/autoupdate/latest/";
    public static final String FOLDER_CREATE = "FolderCreate";
    public static final String FOLDER_DELETE = "FolderDelete";
    public static final String FOLDER_UPDATE = "FolderUpdate";
    public static final String MEETING_RESPONSE = "MeetingResponse";
    /**
     * Header that asks the server for a multipart response instead of one inline body.
     */
    public static final String ACCEPT_MULTI_PART = "MS-ASAcceptMultiPart";
    public static final String NOTIFY = "Notify";
}
