/*
 * Holds the string keys, intent action and permission names, numeric result and error codes,
 * limits and state values that the client's components pass between them, so a sender and a
 * receiver agree by reading the same constant. The class has only static final values and no
 * methods, so there is no state or call order to respect. Within this document, EmailAccount reads
 * HUX_IMAP and HUX_ACCOUNT_TYPE from it.
 */
package com.motorola.hux.sncclient.utils;

public class Consts {
    public static final String REVISITING_SUCCESS_MSG = "revisitinguser";
    public static final String IMPORT_ACCOUNTS_LIST = "ACCOUNTS_LIST";
    public static final String ACCNT_SELECTION = "ACCOUNT_SELECTED";
    public static final int IMPORT_ACCNTS_DIALOG_ACTIVITY = 1;
    public static final String ACTION_LAUNCH_AUTHENTICATOR = "com.motorola.hux.sncclient.LAUNCH_AUTHENTICATOR";

    /**
     * Unlike most action names here, this one does not share the client's own package prefix, so
     * its value has to stay exactly as written to match the action it names.
     */
    public static final String ADD_OR_MODIFY_ACCOUNT_ACTION = "com.motorola.blur.setup.ACCOUNT_ADD";
    /**
     * Extras are looked up by exact, case-sensitive string. Changing a value here changes the key
     * for every sender and receiver that reads this constant, and any side holding the old literal
     * stops seeing the extra.
     */
    public static final String EXTRA_CHANGE_PWD = "snc_change_password";
    public static final String EXTRA_SNC_REQUEST_OBJ = "snc_request";
    public static final String EXTRA_SNC_RESPONSE_OBJ = "snc_response";
    public static final String EXTRA_SNC_ACTION = "snc_action";
    public static final String EXTRA_ERROR_MSG = "snc_error_message";
    public static final String EXTRA_ERROR_CODE = "snc_error_code";
    public static final String EXTRA_STATUS = "snc_response_status";
    public static final String EXTRA_ICONDL_PROVIDERS = "providers_list";
    public static final String EXTRA_USER_ENDPOINT_ID = "user_endpoint_id";
    public static final String EXTRA_PROVIDER_ID = "provider_id";
    public static final String EXTRA_PROVIDER_DISP_NAME = "provider_disp_name";
    public static final String EXTRA_ACCOUNT_IDS = "accountIds";
    public static final String EXTRA_ACCOUNT_ID = "accountId";
    public static final String EXTRA_ACC_NAME = "account_name";
    public static final String EXTRA_PROVIDER = "provider";
    public static final String EXTRA_IS_DEFAULT = "is_default";
    public static final String EXTRA_ACCMGR_NOTIFICATIONS = "accmgr_notifications";

    /**
     * The two outcome strings differ, so a receiver can tell success from cancellation with
     * String.equals.
     */
    public static final String ACCOUNT_CREATED_SUCCESSFULLY = "account_created_successfully";
    public static final String ACCOUNT_CREATION_CANCELLED = "account_creation_cancel";

    public static final String LAUNCH_POINT_KEY = "launch_point";
    public static final String LAUNCH_POINT_VALUE_SETUP = "setup";
    public static final String SHOW_INBOX_KEY = "show_inbox";

    /**
     * These service ids are strings, while the matching EMAIL_SERVICE and CONTACTS_SERVICE below
     * are int bits. "1" and 0x1 are not interchangeable without converting one form to the other.
     */
    public static final String MAIL_SERVICE_ID = "1";
    public static final String CONTACT_SERVICE_ID = "2";

    /**
     * Each service value is a distinct single bit, so services combine into a mask with OR and are
     * tested with AND. For example, EMAIL_SERVICE | CONTACTS_SERVICE = 0x3, and 0x3 &
     * CONTACTS_SERVICE = 0x2, which is non-zero, so contacts is selected. A new service needs the
     * next unused bit, 0x4, not 0x3.
     */
    public static final int EMAIL_SERVICE = 0x1;
    public static final int CONTACTS_SERVICE = 0x2;

    /**
     * EmailAccount.restoreIncompleteAccounts compares an account's protocol with HUX_IMAP.
     * HUX_ACCOUNT_TYPE is the AccountManager type under which EmailAccount finds and removes
     * entries. Both comparisons are exact, so changing either value breaks the match with data
     * stored under the old one.
     */
    public static final String HUX_IMAP = "hux_imap";
    public static final String HUX_SMTP = "hux_smtp";
    public static final String EXHANGE_PROTOCOL = "eas";
    public static final int EXCHANGE_PORT = 443;
    public static final String EXCHANGE_ACCOUNT_TYPE = "com.android.exchange";
    public static final String HUX_ACCOUNT_TYPE = "com.verizon.hux.email";
    /**
     * This value, "restoredone", differs in case and form from EXCHANGE_STATE_RESTORE_DONE
     * ("RESTORE_DONE") further down. Since String.equals is case-sensitive, the two never compare
     * equal and must not be used in place of each other.
     */
    public static final String EXCHANGE_ACCOUNT_RESTORE_DONE = "restoredone";

    /**
     * Intent actions are matched by exact string. Most of these share the client's package name as
     * a prefix, which keeps them apart from action names defined by other packages.
     */
    public static final String ACTION_SNC_RESPONSE = "com.motorola.hux.sncclient.SNC_RESPONSE";
    public static final String ACTION_SNC_TOKEN_EXPIRIED = "com.motorola.hux.sncclient.TOKEN_EXPIRIED";
    public static final String ACTION_SNC_PIN_EXPIRIED = "com.motorola.hux.sncclient.PIN_EXPIRIED";
    public static final String ACTION_UPGRADE_ICONS = "com.motorola.hux.UPGRADE_ICONS";
    public static final String ACTION_RESTORE_INCOMPLETE_ACCOUNTS = "com.motorola.hux.RESTORE";
    public static final String ACTION_SNC_SSO_SIGNUP_REQ = "com.motorola.hux.sncclient.action.ACTION_DEVICE_AUTH_REQ";
    public static final String ACTION_SNC_SSO_SIGNUP_RESP = "com.motorola.hux.sncclient.action.ACTION_DEVICE_AUTH_RESP";
    public static final String ACTION_SNC_GET_PROFILE = "com.motorola.hux.sncclient.accmgr.GET_PROFILE";
    public static final String ACTION_ENGINE_ADD_ACCOUNT = "com.motorola.huxemail.ADAPTER_SERVICE_ADD_ACCOUNT";
    public static final String ACTION_SNC_ACCMGR_ADD_ACCOUNT = "com.motorola.hux.sncclient.accmgr.ADD_ACCOUNT";
    public static final String ACTION_SNC_ACCMGR_MODIFY_ACCOUNT = "com.motorola.hux.sncclient.accmgr.MODIFY_ACCOUNT";
    public static final String ACTION_SNC_ACCMGR_DELETE_ALL_ACCOUNTS = "com.motorola.hux.sncclient.accmgr.DELETE_ALL_ACCOUNTS";
    public static final String ACTION_SNC_ACCMGR_DELETE_ALL_PROVIDERS = "com.motorola.hux.sncclient.accmgr.DELETE_ALL_PROVIDERS";
    public static final String ACTION_SNC_ACCMGR_UPDATE_PROVIDERS = "com.motorola.hux.sncclient.accmgr.UPDATE_PROVIDERS";
    public static final String ACTION_SNC_ACCMGR_UPDATE_PROVIDERS_ACCOUNTS =
            "com.motorola.hux.sncclient.accmgr.UPDATE_PROVIDERS_ACCOUNTS";
    public static final String ACTION_SNC_ACCMGR_UPDATE_TOKEN = "com.motorola.hux.sncclient.accmgr.UPDATE_TOKEN";
    public static final String ACTION_SNC_ACCMGR_UPDATE_ACCOUNTS = "com.motorola.hux.sncclient.accmgr.UPDATE_ACCOUNTS";
    public static final String ACTION_SNC_ACCMGR_UPDATE_SETUP_ACCOUNTS = "com.motorola.hux.sncclient.accmgr.UPDATE_SETUP_ACCOUNTS";
    public static final String ACTION_WEBPORTAL_RESPONSE = "com.motorola.hux.sncclient.WEBPORTALRESPONSE";
    /**
     * This is a permission name rather than an action, even though it sits among the actions.
     */
    public static final String PERMISSION_SNC_RESPONSE = "com.motorola.hux.sncclient.permission.SNC_RESPONSE";
    public static final String ACTION_NEW_MAIL = "com.motorola.huxemail.ADAPTER_SERVICE_SYNC_EMAILS";

    public static final String ACTION_ENABLE_SERVICES = "com.android.email.service.ENABLE_SERVICES";
    public static final String ACTION_EDIT_ACCOUNT = "com.motorola.hux.sncclient.EDIT_ACCOUNT";

    /**
     * These three choice values are distinct, starting at 2. Any added choice needs a value other
     * than 2, 3 or 4 to remain distinguishable from them.
     */
    public static final int NONE = 2;
    public static final int SKIP_PRESSED = 3;
    public static final int CREATE_NEW_PRESSED = 4;

    public static final int MAX_EXCHANGE_ACCNTS = 3;

    /**
     * Error codes fall into two ranges: five-digit values from 80001 upward, and 1000 to 1002
     * further down. Within the five-digit range they are not declared in numeric order (80313
     * comes before 80312), so any lookup must go by value, not by position.
     */
    public static final int ERR_TOKEN_RENEWAL_FAILED = 80201;
    public static final int ERR_REGISTRATION_FAILED = 80101;
    public static final int ERR_SERVER_EXCEPTION = 80104;
    public static final int ERR_PIN_INSERT_FAILED = 80002;
    public static final int ERR_DEVICE_NT_VERIFIED = 80102;
    public static final int ERR_MAX_PIN_RETRIES = 80001;
    public static final int ERR_USER_ENDPOINTS_EMPTY = 80301;
    public static final int ERR_EMAIL_ALREADY_ADDED = 80302;
    public static final int ERR_ENDPOINT_NT_FOUND = 80303;
    public static final int ERR_ISP_AUTHFAILURE = 80304;
    public static final int ERR_ISP_UNAVAILABLE = 80305;
    /**
     * The 12 and 5 in these names are part of the identifiers only. The values are the codes 80306
     * and 80307, and no limit is stored here.
     */
    public static final int ERR_MAX_12_SNC_ACCOUNTS = 80306;
    public static final int ERR_MAX_5_ISP_ACCOUNTS = 80307;
    public static final int ERR_NO_SERVICE_SELECTED = 80313;
    public static final int ERR_GETTTING_UP_FAILED = 80312;
    public static final int ERR_INVALID_UP_ID = 80314;
    public static final int ERR_ADDING_UP_FAILED = 80315;
    public static final int ERR_MODIFING_UP_FAILED = 80316;
    public static final int ERR_DELETING_UP_FAILED = 80317;
    public static final int ERR_GETTTING_MP_FAILED = 80309;
    public static final int ERR_EMAIL_NT_FOUND = 80310;
    public static final int ERR_EMAIL_IS_BLANK = 80323;
    public static final int ERR_PASSWD_IS_BLANK = 80324;
    /**
     * These local codes sit far below the 80001 and up range, so they cannot collide with it.
     */
    public static final int ERR_GENERIC = 1000;
    public static final int ERR_DATA_NETWORK_NOT_AVAILABLE = 1001;
    public static final int ERR_CELLULAR_NETWORK_NOT_AVAILABLE = 1002;

    /**
     * 80337 to 80340 are consecutive, while 80350 stands apart. A new code in this group should
     * avoid the gap only if it must not clash with future values there, and in any case must not
     * reuse a declared value.
     */
    public static final int ERR_INVALID_SYNC_NOTIFY_START = 80337;
    public static final int ERR_INVALID_SYNC_NOTIFY_END = 80338;
    public static final int ERR_INVALID_ROAMING_NOTIFY_START = 80339;
    public static final int ERR_INVALID_ROAMING_NOTIFY_ = 80340;
    public static final int ERR_TAG_RETRIEVAL_FAILED = 80350;

    /**
     * 0x7F000001 is 2,130,706,433, a positive int 16,777,214 below Integer.MAX_VALUE. An id formed
     * by adding an offset to it stays positive only while the offset is at most 16,777,214; one
     * more wraps to a negative value.
     */
    public static final int SETUP_HUX_PROVIDER_BASE_ID = 0x7F000001;

    /**
     * The top-level domain .invalid is reserved by RFC 2606, so this address can never belong to a
     * real mailbox.
     */
    public static final String INVALID_EMAIL_ACCOUNT = "InvalidEmail@invaliddomain.invalid";
    /**
     * PREF_EXCHANGE_STATE is the preference key, and the four strings after it are its possible
     * values. DEFAULT_EXCHANGE_STATE ("NOT_RESTORED") differs from the three explicit states, so a
     * missing preference read with this default is not mistaken for any of them.
     */
    public static final String PREF_EXCHANGE_STATE = "exchange_state";
    public static final String EXCHANGE_STATE_DEL_ALL = "DELETE_ALL";
    public static final String EXCHANGE_STATE_RESTORE_IN_PROGRESS = "RESTORE_IN_PROGRESS";
    public static final String EXCHANGE_STATE_RESTORE_DONE = "RESTORE_DONE";
    public static final String DEFAULT_EXCHANGE_STATE = "NOT_RESTORED";
}
