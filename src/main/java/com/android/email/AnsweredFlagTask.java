/*
 * Runnable that ORs the bits in flag into the stored flags of message messageId and writes them
 * back through Controller.updateMessageSync. If the message row is gone, it logs a warning and
 * changes nothing.
 */
package com.android.email;

import android.content.ContentValues;

import com.motorola.emailcommon.provider.Message;
import com.motorola.emailcommon.utility.EmailLogger;

/*package*/ class AnsweredFlagTask implements Runnable {
    Controller controller;
    long messageId;
    int flag;

    @Override
    public void run() {
        // first, get the current message
        Message msg = Message.restoreMessageWithId(controller.mProviderContext, messageId);
        if (msg == null) {
            EmailLogger.warn("Email/Controller",
                    "setMessageAnsweredOrForwarded() Unable to find source message for a reply/forward"
                    + " messageId: " + messageId);
            return;
        }
        ContentValues cv = new ContentValues();
        // Bits already set stay set: stored flags 0x1 with flag 0x4 are written as 0x5.
        cv.put("flags", msg.mFlags | flag);
        controller.updateMessageSync(messageId, cv);
    }
}
