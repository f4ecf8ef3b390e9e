/*
 * Stands for the mobile network's SMS delivery to the phone in tests: turns a text from a sender
 * into the SMS_RECEIVED broadcast (one GSM SMS-DELIVER PDU, 7-bit default alphabet) that a
 * receiver reads with SmsMessage.createFromPdu.
 */
package com.motorola.hux.gateway;

import android.content.Intent;

import java.io.ByteArrayOutputStream;

public class SmsDelivery {
    public static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";

    /** Texts are plain ASCII letters, digits and punctuation, which 7-bit GSM codes alike. */
    public static Intent smsReceived(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        pdu.write(from.length());
        pdu.write(0x81);
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4
                    | Character.digit(digits.charAt(i), 16));
        }
        pdu.write(0x00); // protocol id
        pdu.write(0x00); // 7-bit default alphabet
        byte[] stamp = {0x62, 0x21, 0x61, 0x00, 0x00, 0x00, 0x00};
        pdu.write(stamp, 0, stamp.length);
        pdu.write(text.length());
        int bits = 0, acc = 0;
        for (char c : text.toCharArray()) {
            acc |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(acc & 0xff);
                acc >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            pdu.write(acc & 0xff);
        }
        Intent intent = new Intent(ACTION);
        intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
        intent.putExtra("format", "3gpp");
        return intent;
    }
}
