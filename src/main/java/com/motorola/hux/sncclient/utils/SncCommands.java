/*
 * Lists command identifiers as plain enum constants that carry only their names and ordinals.
 */
package com.motorola.hux.sncclient.utils;

public enum SncCommands {
    GET_PIN,
    VERIFY_DEVICE,
    GET_TOKEN,
    GET_AVAILABLE_END_POINTS,
    REFRESH_TOKEN,
    GET_USER_END_POINTS,
    ADD_END_POINT,
    MODIFY_END_POINT,
    DELETE_END_POINT,
    SYNC_ALL,
    GET_TAGS,
    GET_PROFILE,
    UPDATE_PROFILE,
    DELETE_EXCHANGE_PROFILE,
    DELETE_EXCHANGE_PROFILE_V2
}
