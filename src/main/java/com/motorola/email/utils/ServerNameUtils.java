package com.motorola.email.utils;

import android.content.Context;
import com.motorola.email.R;

/**
 * Helpers for server specific IMAP folder names.
 */
public class ServerNameUtils {
    /**
     * Uses the server name to determine the name of the "Sent" folder.
     *
     * @return the name of the sent folder associated to the server name. If it
     *         fails to determine the name, returns null.
     */
    public static String getImapSentFolderName(Context context, String hostName) {
        // hostName must not be null. Trimming and lowercasing let "IMAP.GMAIL.COM " match, and the
        // suffix test accepts any host ending in these names.
        String host = hostName.trim().toLowerCase();
        String folderName = null;

        if (host.endsWith("gmail.com")) {
            folderName = context.getString(R.string.mailbox_name_server_gmail_imap_sent)
                    .toLowerCase();
        } else if (host.endsWith("orange.fr")) {
            folderName =  context.getString(R.string.mailbox_name_server_orange_imap_sent)
                    .toLowerCase();
        }

        return folderName;
    }

    /**
     * Returns all the possible names for the "Sent" folder
     *
     * @return all possible names for the imap sent folder
     */
    public static String[] getPossibleImapSentFolderNames(Context context, String hostName) {
        String possibleSentFolderName = context.getString(R.string.mailbox_name_server_possible_imap_sent_folders);
        // The resource is a comma-separated list, lowercased as a whole; spaces around commas stay
        // part of the names.
        return possibleSentFolderName.toLowerCase().split(",");
    }

    /**
     * Determines if the server is an Orange server
     *
     * @return true if is an orange server, false otherwise
     */
    public static boolean isOrangeServer(String hostName) {
        String host = hostName.trim().toLowerCase();
        return host.endsWith("orange.fr");
    }
}
