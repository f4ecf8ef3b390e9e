package com.motorola.emailcommon.utility;

import android.content.Context;

import com.android.emailcommon.mail.Address;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.Message;

public class HuxCommonUtils {

    /**
     * Method used to determine whether or not the account the message belongs to
     * is a Hux account and if the sender address is from Hotmail.
     *
     * @param context the context of the application.
     * @param msg used to determine which account the message belongs to.
     * @return whether or not this is a hux account and the sender address is from Hotmail.
     */
    public static boolean getIsHuxHotmail(Context context, Message msg) {
        boolean isHuxHotmail = false;
        // No account for the message yields false.
        final Account msgAcct = Account.getAccountForMessageId(context, msg.mId);
        if (msgAcct != null) {
            // Send host protocol compared without regard to case.
            boolean isHuxAccount = "hux_smtp".equalsIgnoreCase(msgAcct.getOrCreateHostAuthSend(context).mProtocol);
            if (isHuxAccount) {
                final Address from = Address.unpackFirst(msg.mFrom);
                // Looks only at the text after the first @. The domain must have exactly two
                // labels, so hotmail.com matches and hotmail.co.uk does not.
                final String[] addrParts = (from == null) ? new String[0] : from.getAddress().split("@");
                String emaildomain[] = addrParts.length > 1 ? addrParts[1].split("\\.") : new String[0];
                if (emaildomain.length == 2 && !emaildomain[0].isEmpty()) {
                    isHuxHotmail = emaildomain[0].equalsIgnoreCase("hotmail")
                        || emaildomain[0].equalsIgnoreCase("live")
                        || emaildomain[0].equalsIgnoreCase("msn")
                        || emaildomain[0].equalsIgnoreCase("livemail");
                }
            }
        }
        return isHuxHotmail;
    }
}
