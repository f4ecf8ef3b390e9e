/*
 * Builds the prompt settings for sending or downloading a message of a given size under a data
 * saver policy. A disabled object with policy 0 and null texts comes back when the size is zero or
 * DataSaverUtility reports policy 0. Otherwise title, status and policy are set and the texts
 * chosen by policy number: 2 to 4 format the size in whole kilobytes into their message, 5 swaps
 * in a Wi-Fi sync title, and any other non-zero policy keeps only the title, status and policy.
 */
package com.motorola.email.datasaver;

import android.content.Context;

import com.motorola.email.R;
import com.motorola.email.controller.DataSaverUtility;

/**
 * To provide collection of helper methods
 */
public class DataSaverHelper {
    /**
     * Get DataSaverSettings object based on the DataSaver mode and message
     * account.
     *
     * @param context app context.
     * @param msgSize message size.
     * @param accountId account id.
     * @param combinedPolicy combined DataSaver policy.
     * @return DataSaverSettings object.
     */
    public static DataSaverSettings getDataSaverSettings(
            Context context, long msgSize, long accountId, int combinedPolicy) {
        // Callers receive this object unchanged on both early returns, so they can read it without
        // null checks.
        DataSaverSettings dsSettings = new DataSaverSettings(false, 0, null, null, null, null);
        // A zero size returns before DataSaverUtility is consulted at all.
        if (msgSize == 0) {
            return dsSettings;
        }
        // Returns active DS mode
        int activePolicy = DataSaverUtility.isDataSaverModeOn(
                context, msgSize, accountId, combinedPolicy);
        if (activePolicy == 0 || dsSettings == null) {
            return dsSettings;
        }
        // Integer division truncates: 1,572,864 bytes gives 1536, and 1023 bytes gives 0.
        long size = msgSize / 1024L;
        dsSettings.setTitle(context.getString(R.string.motorola_data_saver_title));
        dsSettings.setStatus(true);
        dsSettings.setActivePolicy(activePolicy);
        // Policies 1 and 2 set only a consent text; 3, 4 and 5 also set a decline text, giving the
        // prompt two choices.
        switch (activePolicy) {
            case 1:
                dsSettings.setMessage(context.getString(R.string.motorola_big_attach_carrier_override_message));
                dsSettings.setConsentMessage(context.getString(
                                R.string.motorola_ok));
                break;
            case 2:
                String formatMessage = context.getString(
                        R.string.motorola_send_big_attach_carrier_restrict_msg);
                dsSettings.setMessage(String.format(formatMessage, size));
                dsSettings.setConsentMessage(context.getString(
                        R.string.motorola_ok));
                break;
            case 3:
                formatMessage = context.getString(
                        R.string.motorola_big_attach_user_warning);
                dsSettings.setMessage(String.format(formatMessage, size));
                dsSettings.setConsentMessage(context.getString(
                                R.string.motorola_att_download_choice));
                dsSettings.setNotConsentMessage(context.getString(
                                R.string.motorola_att_download_cancel));
                break;
            case 4:
                formatMessage = context.getString(
                        R.string.motorola_send_big_attach_user_warn);
                dsSettings.setMessage(String.format(formatMessage, size));
                dsSettings.setConsentMessage(context.getString(
                                R.string.motorola_send_now));
                dsSettings.setNotConsentMessage(context.getString(
                                R.string.motorola_wait));
                break;
            case 5:
                // Replaces the data saver title set before the switch.
                dsSettings.setTitle(context.getString(R.string.motorola_wifi_sync_title));
                dsSettings.setMessage(context.getString(
                                R.string.motorola_wifi_sync_message));
                dsSettings.setConsentMessage(context.getString(
                                R.string.motorola_att_download_choice));
                dsSettings.setNotConsentMessage(context.getString(
                                R.string.motorola_att_download_cancel));
                break;
            default:
                break;
        }
        return dsSettings;
    }
}
