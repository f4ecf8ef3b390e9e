package com.motorola.emailcommon.mail;

import android.content.Context;

import com.motorola.emailcommon.utility.ConfigurationSettings;

import java.util.regex.Pattern;

/**
 * This class provides utility method for 189.cn addresses. It also makes sure
 * that all of the changes are contained here.
 */
public class At189CNAddress {
   
    /**
     * Eleven digits with at most one trailing ',' or ';'. matches() needs the whole string to fit,
     * so "18912345678;" passes and "18912345678;;" fails.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("[0-9]{11}[\\,\\;]?");
 // Eleven digits followed by @189.cn, optionally ending with ',' or ';'
    private static final Pattern EMAIL_PATTERN = Pattern.compile("[0-9]{11}(@189.cn){1}[\\,\\;]?");

    /**
     * Static helper to be used to decide if we should enable the 189.cn features
     * or not.
     * @param context Context
     * @return Boolean indicating if any Feature related to 189.cn should be
     *         enabled.
     */
    public static boolean is189CNEnabled(Context context) {
        // Reads the China feature flag from ConfigurationSettings on every call. Nothing is cached
        // here.
        ConfigurationSettings featureConfig = ConfigurationSettings.getInstance(context);
        return featureConfig.getChinaFeaturesEnable();
    }

    /**
     * Helper to quickly identify if this is a @189.cn email address
     * @param email The email address to potentially be a 189 Address
     * @return an indication if the provided address is indeed a 189CN Address
     */
    public static boolean has189Domain(String email) {
        return email.endsWith("@189.cn");
    }

    /**
     * Helper method to check if the address given by the user is either a valid
     * 189.cn email address or invalid address
     * @param email The email address to be checked
     * @return An indication if the email is a valid address format.
     */
    public static boolean isValidAddress(String email) {
        // Make sure we don't have preceding and following spaces here.
        email = email.trim();
        // Both checks run on the trimmed text. The pattern fixes eleven digits and the domain, and
        // the prefix check limits the first three digits to 189, 153 or 133.
        return EMAIL_PATTERN.matcher(email).matches() && startsWithValidPrefix(email);
    }

    /**
     * Helper method to check if the number provided is a valid 189.cn number.
     * @param number The number to be tested
     * @return An indication if the provided number is a valid 189.cn number or
     *         not.
     */
    public static boolean isValidNumber(String number) {
        // Make sure we don't have preceding and following spaces here.
        number = number.trim();
        return NUMBER_PATTERN.matcher(number).matches() && startsWithValidPrefix(number);
    }

    /**
     * Returns an email address that is based on the provided number.
     * @param number The number to be tested
     * @return A String representing an email address that can be used as
     *         destination
     */
    public static String turnValidNumberIntoEmailAddress(String number) {
        // Rejects anything isValidNumber refuses, so the loop below always finds a digit and never
        // goes below index 0.
        if (!isValidNumber(number)) {
            throw new IllegalArgumentException("Invalid 189.cn number!");
        }

        // Remove the ',' and ';' characters that might be present at the end.
        number = number.trim();
        int position = number.length() - 1;
        for (; !Character.isDigit(number.charAt(position)); --position)
            ;

        return new StringBuilder().append(number.substring(0, position + 1)).append("@189.cn").toString();
    }

    /**
     * Checks if the address as arg starts with one of the valid 189.cn
     * prefixes.
     * @param address String to be tested
     * @return An indication if the provided address starts with a valid prefix
     *         for 189.cn.
     */
    private static boolean startsWithValidPrefix(String address) {
        // Make sure we don't have preceding and following spaces here.
        address = address.trim();
        return (address.startsWith("189") || address.startsWith("153") || address.startsWith("133"));
    }
}
