package com.motorola.emailcommon.mail;

import android.text.TextUtils;

import com.android.emailcommon.mail.Address;

/**
 * Methods to be added to the Address Class
 */
public class MotorolaAddress {

    private MotorolaAddress() { }

    /**
     * Given an array of Addresses, produce a friendly
     * email address formatted string, for UI Purposes only.
     * Returns null if there are no addresses or the separator is empty.
     */
    public static String toFriendly(Address[] addresses, String splitText) {
        String friendlyAddress;
        // A null or empty array, or an empty separator, gives null rather than an empty string.
        if (addresses == null || addresses.length == 0 || TextUtils.isEmpty(splitText)) {
            friendlyAddress = null;
        } else if (addresses.length == 1) {
            friendlyAddress = addresses[0].toFriendly();
        } else {
            // The first address seeds the buffer, so the separator only goes between entries. For
            // example, three addresses joined with ", " give "a, b, c".
            StringBuffer friendlyAddressBuffer = new StringBuffer(addresses[0].toFriendly());
            for (int i = 1, count = addresses.length; i < count; i++) {
                friendlyAddressBuffer.append(splitText);
                friendlyAddressBuffer.append(addresses[i].toFriendly());
            }
            friendlyAddress = friendlyAddressBuffer.toString();
        }
        return friendlyAddress;
    }

}
