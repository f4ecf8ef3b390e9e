package com.android.emailcommon.mail;

import java.util.HashSet;

/** A message of a remote folder: its uid, folder and flags, on top of the Part contract. */
public abstract class Message implements Part {
    protected String mUid;
    protected Folder mFolder;
    private final HashSet<Flag> mFlags = new HashSet<Flag>();

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        mUid = uid;
    }

    public Folder getFolder() {
        return mFolder;
    }

    public void setFlag(Flag flag, boolean set) throws MessagingException {
        if (set) {
            mFlags.add(flag);
        } else {
            mFlags.remove(flag);
        }
    }

    public boolean isSet(Flag flag) {
        return mFlags.contains(flag);
    }

    public Flag[] getFlags() {
        return mFlags.toArray(new Flag[mFlags.size()]);
    }
}
