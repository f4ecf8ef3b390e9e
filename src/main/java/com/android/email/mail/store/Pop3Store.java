/*
 * Connects to a POP3 server through MailTransport and presents its mailbox as a single folder.
 * Pop3Folder.open reads the greeting, upgrades to TLS when allowed, logs in, then records STAT's
 * count and the UIDL list in two tables that getMessages, fetch and setFlags read, so open must
 * succeed before those calls. fetch downloads whole messages with RETR into Pop3Message. setFlags
 * sends DELE, which the server applies only when close sends QUIT. I/O errors on the wire close
 * the connection and surface as MessagingException.
 */
package com.android.email.mail.store;

import android.content.Context;
import android.os.Bundle;

import com.android.email.mail.Store;
import com.android.email.mail.transport.MailTransport;
import com.android.emailcommon.internet.MimeMessage;
import com.android.emailcommon.mail.AuthenticationFailedException;
import com.android.emailcommon.mail.FetchProfile;
import com.android.emailcommon.mail.Flag;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.Message;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;

import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

/** POP3 store (RFC 1939): one folder, INBOX, whose messages are known by UIDL. */
public class Pop3Store extends Store {
    private final Account mAccount;
    /**
     * The only folder: getFolder and updateFolders hand out this same instance whatever name is
     * asked for, so every caller shares its connection and UID tables.
     */
    private final Pop3Folder mFolder = new Pop3Folder();

    public static Store newInstance(Account account, Context context) throws MessagingException {
        return new Pop3Store(context, account);
    }

    private Pop3Store(Context context, Account account) {
        mContext = context;
        mAccount = account;
    }

    @Override
    public Folder getFolder(String name) {
        return mFolder;
    }

    @Override
    public Folder[] updateFolders() {
        return new Folder[] {mFolder};
    }

    @Override
    public Bundle checkSettings() throws MessagingException {
        Bundle bundle = new Bundle();
        // A separate folder is opened here, so checking settings neither reuses nor tears down the
        // connection held by mFolder.
        Pop3Folder folder = new Pop3Folder();
        try {
            folder.open(Folder.OpenMode.READ_WRITE);
            // Reaching this line means the greeting, TLS step, login, STAT and UIDL all succeeded;
            // a failure lands in the catch and stores the exception's type instead.
            bundle.putInt("validate_result_code", -1);
        } catch (MessagingException me) {
            bundle.putInt("validate_result_code", me.getExceptionType());
        } finally {
            // Runs on success and on failure alike, sending QUIT if a transport exists and
            // dropping the socket.
            folder.close(false);
        }
        return bundle;
    }

    public class Pop3Folder extends Folder {
        /**
         * Set at the start of open and cleared by close; isOpen and close both test it.
         */
        private MailTransport mTransport;
        private int mMessageCount;
        /**
         * Maps a UID to its message number in this session, e.g. a UIDL line "2 abc" stores abc to
         * 2; fetch and setFlags use it to build RETR and DELE arguments.
         */
        private final HashMap<String, Integer> mUidToNumber = new HashMap<String, Integer>();
        /**
         * UIDs in the order UIDL listed them, so index i-1 holds message number i for getMessages.
         */
        private final ArrayList<String> mUids = new ArrayList<String>();

        @Override
        public void open(OpenMode mode) throws MessagingException {
            // Opening an open folder does nothing and keeps the UID tables of the current session.
            if (isOpen()) return;
            HostAuth hostAuth = mAccount.getOrCreateHostAuthRecv(mContext);
            mTransport = new MailTransport(hostAuth);
            try {
                mTransport.open();
                // A null command sends nothing and only reads the server greeting, which must
                // start with +OK.
                executeSimpleCommand(null);
                // STLS is sent only when the account allows TLS and CAPA's multi-line reply
                // mentions STLS; reopenTls then wraps the same socket before any credentials go
                // out.
                if (mTransport.canTryTls() && executeSimpleCommand("CAPA", true).contains("STLS")) {
                    executeSimpleCommand("STLS");
                    mTransport.reopenTls();
                } else if (mTransport.requiresTls()) {
                    // Reached when TLS was not tried or not offered; requiresTls decides whether
                    // that ends the connection.
                    throw new MessagingException(MessagingException.TLS_REQUIRED);
                }
                try {
                    executeSimpleCommand("USER " + hostAuth.mLogin);
                    executeSimpleCommand("PASS " + hostAuth.mPassword);
                } catch (MessagingException me) {
                    // Any -ERR from USER or PASS is reported as an authentication failure;
                    // IOExceptions pass on to the outer catch.
                    throw new AuthenticationFailedException(me.getMessage());
                }
                // The STAT reply has the form "+OK count size", so element 1 is the message count,
                // e.g. "+OK 3 1200" gives 3.
                String[] stat = executeSimpleCommand("STAT").split(" ");
                mMessageCount = Integer.parseInt(stat[1]);
                // Cleared before refilling so that a reconnect does not keep UIDs from an earlier
                // session.
                mUids.clear();
                mUidToNumber.clear();
                for (String line : executeSimpleCommand("UIDL", true).split("\n")) {
                    String[] f = line.trim().split(" ");
                    // Only lines of exactly a number and a UID are kept; any other line is
                    // skipped.
                    if (f.length == 2) {
                        mUidToNumber.put(f[1], Integer.valueOf(f[0]));
                        mUids.add(f[1]);
                    }
                }
            } catch (IOException ioe) {
                // The connection is dropped before the error propagates, so after a failed open
                // isOpen is false.
                close(false);
                throw new MessagingException(MessagingException.IOERROR, ioe.toString(), ioe);
            } catch (MessagingException me) {
                close(false);
                throw me;
            }
        }

        /** One-line reply (or, multiLine, the lines up to "."); "-ERR" throws. */
        private String executeSimpleCommand(String command, boolean multiLine)
                throws IOException, MessagingException {
            if (command != null) mTransport.writeLine(command);
            String status = mTransport.readLine();
            // Any reply not starting with +OK, such as -ERR, becomes a MessagingException carrying
            // that line.
            if (!status.startsWith("+OK")) {
                throw new MessagingException(status);
            }
            if (!multiLine) return status;
            StringBuilder sb = new StringBuilder();
            // Reading stops at the lone "." terminator; a line starting with ".." had a dot added
            // by the server, so one dot is removed, e.g. "..x" becomes ".x".
            for (String line; !(line = mTransport.readLine()).equals("."); ) {
                sb.append(line.startsWith("..") ? line.substring(1) : line).append('\n');
            }
            return sb.toString();
        }

        private String executeSimpleCommand(String command) throws IOException, MessagingException {
            return executeSimpleCommand(command, false);
        }

        @Override
        public void close(boolean expunge) {
            if (mTransport != null) {
                try {
                    // QUIT makes the server apply pending DELE commands; a failure here is ignored
                    // so the socket is still closed.
                    executeSimpleCommand("QUIT");
                } catch (Exception e) {
                    // closing anyway
                }
                mTransport.close();
                mTransport = null;
            }
        }

        @Override
        public boolean isOpen() {
            return mTransport != null && mTransport.isOpen();
        }

        @Override
        public String getName() {
            return "INBOX";
        }

        @Override
        public int getMessageCount() {
            return mMessageCount;
        }

        @Override
        public Message createMessage(String uid) {
            return new Pop3Message(uid, this);
        }

        /** Messages start..end (1-based) in server order. */
        @Override
        public Message[] getMessages(int start, int end, MessageRetrievalListener listener) {
            ArrayList<Message> list = new ArrayList<Message>();
            // start is raised to 1 and end lowered to the UID count, e.g. start 0 and end 10 with
            // 3 UIDs give messages 1 to 3; an empty range gives an empty array.
            for (int i = Math.max(start, 1); i <= Math.min(end, mUids.size()); i++) {
                list.add(createMessage(mUids.get(i - 1)));
            }
            return list.toArray(new Message[list.size()]);
        }

        /** Loads the whole message (RETR) for any profile. */
        @Override
        public void fetch(Message[] messages, FetchProfile fp, MessageRetrievalListener listener)
                throws MessagingException {
            try {
                for (Message m : messages) {
                    // Messages whose UID was not listed by UIDL in this session are skipped
                    // without error.
                    Integer number = mUidToNumber.get(m.getUid());
                    if (number == null) continue;
                    // The message arrives as text lines joined by "\n"; readLine turned each byte
                    // into one char, so the ISO-8859-1 encoding below restores the original bytes.
                    String data = executeSimpleCommand("RETR " + number, true);
                    ((Pop3Message) m).parse(new ByteArrayInputStream(data.getBytes("ISO-8859-1")));
                    if (listener != null) listener.messageRetrieved(m);
                }
            } catch (IOException ioe) {
                close(false);
                throw new MessagingException(MessagingException.IOERROR, ioe.toString(), ioe);
            }
        }

        /** DELE of the messages flagged deleted; the server removes them at QUIT. */
        public void setFlags(Message[] messages, Flag[] flags, boolean value)
                throws MessagingException {
            for (Flag f : flags) {
                // Only setting DELETED acts; clearing it, or any other flag, sends nothing.
                if (f != Flag.DELETED || !value) continue;
                try {
                    for (Message m : messages) {
                        Integer number = mUidToNumber.get(m.getUid());
                        // DELE only marks the message; the server removes it when close sends
                        // QUIT.
                        if (number != null) executeSimpleCommand("DELE " + number);
                    }
                } catch (IOException ioe) {
                    close(false);
                    throw new MessagingException(MessagingException.IOERROR, ioe.toString(), ioe);
                }
            }
        }

        @Override
        public void expunge() {
            // messages marked DELE go at QUIT
        }
    }

    /** A POP3 message; also parses a stand-alone .eml file. */
    public static class Pop3Message extends MimeMessage {
        public Pop3Message(String uid, Pop3Folder folder) {
            // The UID is set here, but the content stays empty until fetch calls parse.
            mUid = uid;
            mFolder = folder;
        }

        @Override
        public void parse(InputStream in) throws IOException, MessagingException {
            super.parse(in);
        }
    }
}
