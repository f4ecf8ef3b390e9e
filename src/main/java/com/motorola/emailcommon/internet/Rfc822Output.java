/*
 * Narrows the shared RFC 822 writer to a writeTo overload without the attachments argument. It
 * passes true in that position and forwards every other argument unchanged.
 */
package com.motorola.emailcommon.internet;

import android.content.Context;

import com.android.emailcommon.mail.MessagingException;

import java.io.IOException;
import java.io.OutputStream;

/** The app's form of the RFC 822 writer: always with the attachments. */
public class Rfc822Output extends com.android.emailcommon.internet.Rfc822Output {
    /**
     * Only forwards to the base writer; callers use the static writeTo.
     */
    protected Rfc822Output(Context context, OutputStream out) {
        super(context, out);
    }

    public static void writeTo(Context context, long messageId, OutputStream out,
            boolean useSmartReply, boolean sendBcc) throws IOException, MessagingException {
        // The fifth argument, true, is the attachments switch the caller cannot set here.
        writeTo(context, messageId, out, useSmartReply, true, sendBcc);
    }
}
