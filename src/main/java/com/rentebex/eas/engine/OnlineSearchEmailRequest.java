/*
 * Search request tied to a mailbox rather than a message, so the superclass id is -1 and equality
 * and hashing use mMailboxId only, ignoring the search content.
 */
package com.rentebex.eas.engine;

import com.android.emailcommon.eas.ExchangeEmailSearchContent;

public class OnlineSearchEmailRequest extends Request {
    public long mMailboxId;
    public ExchangeEmailSearchContent mInfo;

    public OnlineSearchEmailRequest(long mailboxId, ExchangeEmailSearchContent info) {
        super(-1L);
        mMailboxId = mailboxId;
        mInfo = info;
    }

    @Override
    public boolean equals(Object fr) {
        return fr instanceof OnlineSearchEmailRequest
                && ((OnlineSearchEmailRequest) fr).mMailboxId == mMailboxId;
    }

    @Override
    public int hashCode() {
        return (int) mMailboxId;
    }

}
