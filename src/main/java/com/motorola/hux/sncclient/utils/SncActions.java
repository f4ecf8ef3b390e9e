/*
 * Lists action identifiers as plain enum constants that carry only their names and ordinals, with
 * no fields or behavior.
 */
package com.motorola.hux.sncclient.utils;

public enum SncActions {
    GET_PROVIDERS,
    SMS_PIN_RECEIVED,
    RESTORE_ACCOUNT,
    RESTORE_SKIPPED,
    RESTORE_DELETE_UEP,
    ADD_ACCOUNT,
    MODIFY_ACCOUNT,
    DELETE_ACCOUNT,
    WEB_PORTAL_ACCOUNTS_CHANGED,
    ACCOUNT_DEACTIVATED,
    REQ_TIMEOUT,
    SIM_STATE_CHANGED,
    PIN_EXPIRED,
    TOKEN_EXPIRED,
    SSO_AUTH,
    GET_PROFILE,
    UPDATE_PROFILE,
    DELETE_PROFILE,
    DELETE_PROFILE_V2
}
