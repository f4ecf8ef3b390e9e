/*
 * Holds the recent, expunged and exists counts of an IMAP IDLE response, which same-package code
 * fills in, and answers whether the server responded, mail arrived or was purged.
 */
package com.android.email.mail.store;

/**
 * Reponse from the IMAP server during IDLE.
 */
public class ImapIdleResult {

    int mRecent;

    int mExpunge;

    /**
     * -1 marks that no exists count was seen, so an exists count of 0 still counts as a server
     * response.
     */
    int mExists = -1;

    boolean mAltered;

    public boolean hasServerResponded() {
        return mRecent != 0 || mExpunge != 0 || mExists >= 0;
    }

    public boolean hasFolderAltered() {
        return mAltered;
    }

    public boolean hasNewMail() {
        return mRecent != 0;
    }

    public boolean hasPurgedMail() {
        return mExpunge != 0;
    }

    public int getExistsCount() {
        return mExists;
    }

    /**
     * hasServerResponded ignores this flag, so a result with only this set reports no response.
     */
    public void setFolderAltered() {
        mAltered = true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("IdleResult[recent=").append(mRecent);
        sb.append(", exists=").append(mExists);
        sb.append(", expunged=").append(mExpunge).append(']');
        return sb.toString();
    }
}
