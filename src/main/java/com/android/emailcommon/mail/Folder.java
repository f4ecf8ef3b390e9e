/*
 * Abstract contract for a folder of a remote store. A caller opens it read-write or read-only,
 * counts messages, lists them by range or creates one by uid, and fetches the items named in a
 * FetchProfile for given messages. A MessageRetrievalListener hears of each retrieved message and
 * of attachment progress. Expunge and close end the session, and toString reports the folder name.
 */
package com.android.emailcommon.mail;

/** A folder of a remote store. */
public abstract class Folder {
    public enum OpenMode {
        READ_WRITE, READ_ONLY
    }

    /** Reports progress of a fetch. */
    public interface MessageRetrievalListener {
        void messageRetrieved(Message message);

        void loadAttachmentProgress(int progress);
    }

    public abstract void open(OpenMode mode) throws MessagingException;

    public abstract void close(boolean expunge);

    public abstract boolean isOpen();

    public abstract String getName();

    public abstract int getMessageCount();

    public abstract Message createMessage(String uid) throws MessagingException;

    public abstract Message[] getMessages(int start, int end, MessageRetrievalListener listener)
            throws MessagingException;

    public abstract void fetch(Message[] messages, FetchProfile fp,
            MessageRetrievalListener listener) throws MessagingException;

    public abstract void expunge() throws MessagingException;

    @Override
    public String toString() {
        return getName();
    }
}
