/*
 * Adds a query filter setting to the common search parameters, defaulting to DEFAULT, and turns
 * base-class instances into this subclass.
 */
package com.motorola.emailcommon.service;

import com.motorola.emailcommon.provider.Message;

public class SearchParams extends com.android.emailcommon.service.SearchParams {
    public Message.SearchFilterSettings mQueryFilter = Message.SearchFilterSettings.DEFAULT;

    public SearchParams(long mailboxId, String filter) {
        super(mailboxId, filter);
    }

    public SearchParams(long mailboxId, String filter, Message.SearchFilterSettings queryFilter) {
        super(mailboxId, filter);
        mQueryFilter = queryFilter;
    }

    public static SearchParams fromSuper(com.android.emailcommon.service.SearchParams params) {
        // Returns an instance of this type unchanged; other non-null objects are rebuilt from
        // their mailbox id and filter, so their query filter is DEFAULT.
        return (params instanceof SearchParams)
                ? (SearchParams) params
                : (params != null)
                        ? new SearchParams(params.mMailboxId, params.mFilter)
                        : null;
    }
}
