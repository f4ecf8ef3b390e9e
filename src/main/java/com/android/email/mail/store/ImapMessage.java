package com.android.email.mail.store;

import com.android.emailcommon.internet.MimeMessage;
import com.android.emailcommon.mail.Flag;
import com.android.emailcommon.mail.Message;
import com.android.emailcommon.mail.MessagingException;

import java.io.IOException;
import java.io.InputStream;

/** A message of an IMAP folder; setting a flag stores it on the server. */
public class ImapMessage extends MimeMessage {
    long mSize;
    long mInternalDate;

    ImapMessage(String uid, ImapFolder folder) {
        mUid = uid;
        mFolder = folder;
    }

    public long getSize() {
        return mSize;
    }

    public long getInternalDate() {
        return mInternalDate;
    }

    @Override
    public void parse(InputStream in) throws IOException, MessagingException {
        super.parse(in);
    }

    /** Sets the flag locally only, as read from the server. */
    public void setFlagInternal(Flag flag, boolean set) throws MessagingException {
        super.setFlag(flag, set);
    }

    @Override
    public void setFlag(Flag flag, boolean set) throws MessagingException {
        super.setFlag(flag, set);
        ((ImapFolder) mFolder).setFlags(new Message[] {this}, new Flag[] {flag}, set);
    }
}
