/*
 * Works one IMAP mailbox through a connection taken from ImapStore. open selects the mailbox,
 * recording UIDVALIDITY as the sync key and the message count from EXISTS, and close gives the
 * connection back to the store's pool. Search, fetch, flag, copy, append and expunge each require
 * an open folder and clear the connection's kept responses when they finish. An I/O error drops
 * the connection through ioExceptionHandler, so the next open gets another one. IDLE runs as idle,
 * then getIdleResponse until a change, then done or doneOnly, with mIdleResult collecting what
 * changed.
 */
package com.android.email.mail.store;

import android.text.TextUtils;

import com.android.email.mail.store.imap.ImapList;
import com.android.email.mail.store.imap.ImapResponse;
import com.android.email.mail.store.imap.ImapString;
import com.android.emailcommon.internet.BinaryTempFileBody;
import com.android.emailcommon.internet.MimeBodyPart;
import com.android.emailcommon.internet.MimeMultipart;
import com.android.emailcommon.mail.AuthenticationFailedException;
import com.android.emailcommon.mail.FetchProfile;
import com.android.emailcommon.mail.Flag;
import com.android.emailcommon.mail.Folder.MessageRetrievalListener;
import com.android.emailcommon.mail.Message;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Part;
import com.motorola.emailcommon.mail.Folder;
import com.motorola.emailcommon.provider.Mailbox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/** One IMAP mailbox: SELECT, SEARCH, FETCH, STORE, COPY, EXPUNGE and IDLE on a store connection. */
public class ImapFolder extends Folder {
    /** Header of a part built from BODYSTRUCTURE that holds its IMAP part id, e.g. "1.2". */
    public static final String STORE_DATA_HEADER = "X-Android-Attachment-StoreData";

    protected final ImapStore mStore;
    protected final String mName;
    protected ImapConnection mConnection;
    /**
     * UIDVALIDITY from the last SELECT, returned as the sync key; null until a SELECT reports it.
     */
    protected String mSyncKey;
    /**
     * HIGHESTMODSEQ from the last SELECT, when the server reports one.
     */
    protected String mHighestModSeq;
    protected Mailbox mMailbox;
    /**
     * Message count from EXISTS, lowered on each EXPUNGE; -1 while closed or before the first
     * SELECT.
     */
    private int mMessageCount = -1;
    /**
     * Non-null only while an IDLE is being read; handleUntaggedResponse records changes into it.
     */
    private ImapIdleResult mIdleResult;

    public ImapFolder(ImapStore store, String name) {
        mStore = store;
        mName = name;
    }

    /**
     * The name is encoded with the store's path prefix, the same way COPY and APPEND build theirs.
     */
    protected String getSelectCommand() throws MessagingException {
        return String.format("SELECT \"%s\"", ImapStore.encodeFolderName(mName,
                mStore.mPathPrefix));
    }

    @Override
    public void open(OpenMode mode) throws MessagingException {
        // An already open folder is checked with NOOP instead of being selected again; a failed
        // NOOP drops or returns the connection and falls through to a fresh SELECT.
        if (isOpen()) {
            try {
                noop();
                return;
            } catch (IOException e) {
                ioExceptionHandler(mConnection, e);
            } catch (MessagingException e) {
                close(false);
            }
        }
        synchronized (this) {
            mConnection = mStore.getConnection();
        }
        try {
            handleSelectResponses(mConnection.executeSimpleCommand(getSelectCommand()));
        } catch (AuthenticationFailedException e) {
            mConnection.close();
            mConnection = null;
            throw e;
        } catch (IOException ioe) {
            throw ioExceptionHandler(mConnection, ioe);
        } catch (MessagingException me) {
            close(false);
            throw me;
        }
    }

    protected void handleSelectResponses(List<ImapResponse> responses) throws MessagingException {
        for (ImapResponse r : responses) {
            if (r.isTagged()) {
                if (!r.isOk()) {
                    throw new MessagingException("Can't open mailbox: "
                            + r.getStatusResponseTextOrEmpty());
                }
            } else if (r.isOk()) {
                ImapString code = r.getResponseCodeOrEmpty();
                // Example: "* OK [UIDVALIDITY 42] UIDs valid" stores "42"; list 1 is the bracketed
                // code and its element 1 is the number.
                if (code.is("UIDVALIDITY")) {
                    mSyncKey = r.getListOrEmpty(1).getStringOrEmpty(1).getString();
                } else if (code.is("HIGHESTMODSEQ")) {
                    mHighestModSeq = r.getListOrEmpty(1).getStringOrEmpty(1).getString();
                }
            } else {
                handleUntaggedResponse(r);
            }
        }
    }

    /** EXISTS, RECENT, EXPUNGE and FETCH keep the count and, during IDLE, mark a change. */
    protected void handleUntaggedResponse(ImapResponse r) {
        ImapIdleResult idle = mIdleResult;
        // Token 0 of an untagged data line is its number, e.g. "* 23 EXISTS" gives n = 23; a
        // non-number gives 0.
        int n = (int) r.getStringOrEmpty(0).getNumberOrZero();
        if (r.isDataResponse(1, "EXISTS")) {
            if (idle != null) {
                idle.mExists = n;
                // An EXISTS equal to the known count is not treated as a change; any other value
                // is.
                if (n != mMessageCount) idle.setFolderAltered();
            }
            mMessageCount = n;
        } else if (r.isDataResponse(1, "RECENT")) {
            // RECENT 0 is ignored; a positive count marks a change.
            if (idle != null && n > 0) {
                idle.mRecent = n;
                idle.setFolderAltered();
            }
        } else if (r.isDataResponse(1, "EXPUNGE")) {
            // Each EXPUNGE removes one message, so the count drops by one without a new EXISTS.
            mMessageCount--;
            if (idle != null) {
                idle.mExpunge++;
                idle.setFolderAltered();
            }
        } else if (r.isDataResponse(1, "FETCH") && idle != null) {
            idle.setFolderAltered();
        }
    }

    @Override
    public boolean isOpen() {
        // Open means a connection is held; the server may still have dropped it.
        return mConnection != null;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public int getMessageCount() {
        return mMessageCount;
    }

    @Override
    public String getSyncKey() {
        return mSyncKey;
    }

    public void close() {
        close(false);
    }

    /** Expunges if asked, then gives the connection back to the store. */
    @Override
    public void close(boolean expunge) {
        ImapConnection connection = mConnection;
        // Closing a closed folder does nothing.
        if (connection == null) return;
        try {
            if (expunge) {
                connection.executeSimpleCommand("EXPUNGE");
            }
            // A working connection returns to the store's pool; if EXPUNGE fails the connection is
            // closed instead, and either way the folder forgets it.
            mStore.poolConnection(connection, false);
        } catch (IOException e) {
            connection.close();
        } catch (MessagingException e) {
            connection.close();
        }
        mConnection = null;
        mMessageCount = -1;
    }

    public void destroyResponses() {
        if (mConnection != null) {
            mConnection.destroyResponses();
        }
    }

    /** Drops the broken connection; the error to throw. */
    protected MessagingException ioExceptionHandler(ImapConnection connection, IOException ioe) {
        // Closing and forgetting the connection makes the next open take another one from the
        // store.
        if (connection != null) {
            connection.close();
        }
        // A connection other than the current one is only closed, so the connection held in
        // mConnection stays.
        if (connection == mConnection) {
            mConnection = null;
        }
        return new MessagingException(MessagingException.IOERROR, "IO Error", ioe);
    }

    private void checkOpen() throws MessagingException {
        if (!isOpen()) {
            throw new MessagingException("Folder " + mName + " is not open.");
        }
    }

    @Override
    public Message createMessage(String uid) {
        return new ImapMessage(uid, this);
    }

    /** UIDs that match the criteria, e.g. "1:*" or "SINCE 1-Jan-2024". */
    public String[] searchForUids(String criteria) throws MessagingException {
        checkOpen();
        try {
            ArrayList<String> uids = new ArrayList<String>();
            // Untagged lines other than SEARCH, such as EXISTS, still update the count.
            for (ImapResponse r : mConnection.executeSimpleCommand("UID SEARCH " + criteria)) {
                if (r.isDataResponse(0, "SEARCH")) {
                    // Element 0 is the SEARCH keyword and the rest are UIDs: "* SEARCH 4 7 9"
                    // gives {"4","7","9"}.
                    for (int i = 1; i < r.size(); i++) {
                        uids.add(r.getStringOrEmpty(i).getString());
                    }
                } else if (!r.isTagged()) {
                    handleUntaggedResponse(r);
                }
            }
            return uids.toArray(new String[uids.size()]);
        } catch (IOException ioe) {
            throw ioExceptionHandler(mConnection, ioe);
        } finally {
            // Runs after success and after failure, so the connection does not keep the response
            // lists.
            destroyResponses();
        }
    }

    /** The messages at sequence numbers start..end (1-based), oldest first. */
    @Override
    public Message[] getMessages(int start, int end, MessageRetrievalListener listener)
            throws MessagingException {
        // A bad range returns an empty array without a server round trip.
        if (start < 1 || end < start) {
            return new Message[0];
        }
        // The range is in sequence numbers but UID SEARCH returns UIDs; messages flagged \Deleted
        // are left out, so fewer than end - start + 1 may come back.
        String[] uids = searchForUids(start + ":" + end + " NOT DELETED");
        Message[] messages = new Message[uids.length];
        for (int i = 0; i < uids.length; i++) {
            messages[i] = createMessage(uids[i]);
            if (listener != null) listener.messageRetrieved(messages[i]);
        }
        return messages;
    }

    public Message[] getMessagesSince(long sinceMillis) throws MessagingException {
        // IMAP SINCE takes day-month-year with English month abbreviations, hence Locale.US; the
        // time of day is dropped and the default time zone chooses the day.
        String since = new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(sinceMillis);
        String[] uids = searchForUids("SINCE " + since + " NOT DELETED");
        Message[] messages = new Message[uids.length];
        for (int i = 0; i < uids.length; i++) {
            messages[i] = createMessage(uids[i]);
        }
        return messages;
    }

    protected void sendFetchCommand(Message[] messages, LinkedHashSet<String> fetchFields)
            throws MessagingException, IOException {
        // UIDs are joined with commas into one set, e.g. 4,7,9, and the fields go inside one
        // parenthesised list.
        StringBuilder uids = new StringBuilder();
        for (Message m : messages) {
            if (uids.length() > 0) uids.append(',');
            uids.append(m.getUid());
        }
        mConnection.sendCommand("UID FETCH " + uids + " (" + TextUtils.join(" ", fetchFields)
                + ")", false);
    }

    protected ImapResponse getFetchResponse() throws IOException, MessagingException {
        return mConnection.readResponse();
    }

    private static String partId(Part part) throws MessagingException {
        String[] ids = part.getHeader(STORE_DATA_HEADER);
        return ids == null ? null : ids[0];
    }

    /**
     * Loads what the profile names: FLAGS, ENVELOPE (size, date, header), STRUCTURE
     * (BODYSTRUCTURE as a part tree), BODY / BODY_SANE (the whole message) or single parts.
     */
    @Override
    public void fetch(Message[] messages, FetchProfile fp, MessageRetrievalListener listener)
            throws MessagingException {
        if (messages == null || messages.length == 0) return;
        checkOpen();
        // Replies are matched back to messages by UID; if a UID appears twice, the last Message
        // object wins.
        HashMap<String, Message> byUid = new HashMap<String, Message>();
        for (Message m : messages) {
            byUid.put(m.getUid(), m);
        }
        LinkedHashSet<String> fields = new LinkedHashSet<String>();
        // UID is always requested because each FETCH reply is matched by it.
        fields.add("UID");
        if (fp.contains(FetchProfile.Item.FLAGS)) fields.add("FLAGS");
        if (fp.contains(FetchProfile.Item.ENVELOPE)) {
            fields.addAll(Arrays.asList("INTERNALDATE", "RFC822.SIZE", "BODY.PEEK[HEADER]"));
        }
        if (fp.contains(FetchProfile.Item.STRUCTURE)) fields.add("BODYSTRUCTURE");
        // BODY.PEEK leaves the \Seen flag unchanged on the server.
        if (fp.contains(FetchProfile.Item.BODY_SANE) || fp.contains(FetchProfile.Item.BODY)) {
            fields.add("BODY.PEEK[]");
        }
        Part fetchPart = null;
        // Every Part in the profile that carries a part id adds its section to the request, but
        // only the last such part is filled in.
        for (Object o : fp) {
            if (o instanceof Part && partId((Part) o) != null) {
                fetchPart = (Part) o;
                fields.add("BODY.PEEK[" + partId(fetchPart) + "]");
            }
        }
        try {
            sendFetchCommand(messages, fields);
            ImapResponse r;
            // Reads until the tagged reply or a null response; untagged lines that are not FETCH
            // keep the count current.
            while ((r = getFetchResponse()) != null && !r.isTagged()) {
                if (!r.isDataResponse(1, "FETCH")) {
                    handleUntaggedResponse(r);
                    continue;
                }
                ImapList list = r.getListOrEmpty(2);
                Message message = byUid.get(list.getKeyedStringOrEmpty("UID").getString());
                // Replies for UIDs that were not asked for are skipped.
                if (message == null) continue;
                applyFetch(message, list, fetchPart);
                if (listener != null) listener.messageRetrieved(message);
            }
            // A tagged NO or BAD is thrown after the listener has already seen the messages read
            // before it.
            if (r != null && !r.isOk()) {
                throw new MessagingException(r.getStatusResponseTextOrEmpty().getString());
            }
        } catch (IOException ioe) {
            throw ioExceptionHandler(mConnection, ioe);
        } finally {
            destroyResponses();
        }
    }

    private void applyFetch(Message message, ImapList list, Part fetchPart)
            throws MessagingException, IOException {
        ImapList flags = list.getKeyedListOrEmpty("FLAGS");
        for (int i = 0; i < flags.size(); i++) {
            ImapString f = flags.getStringOrEmpty(i);
            // Only the five system flags map to a Flag; every keyword is still passed to a hux
            // message.
            Flag flag = f.is("\\Seen") ? Flag.SEEN : f.is("\\Flagged") ? Flag.FLAGGED
                    : f.is("\\Answered") ? Flag.ANSWERED : f.is("\\Deleted") ? Flag.DELETED
                    : f.is("\\Draft") ? Flag.DRAFT : null;
            if (flag != null && message instanceof ImapMessage) {
                ((ImapMessage) message).setFlagInternal(flag, true);
            }
            if (message instanceof HuxImapStore.HuxImapMessage) {
                ((HuxImapStore.HuxImapMessage) message).setIfHuxFlag(f);
            }
        }
        if (!(message instanceof ImapMessage)) return;
        ImapMessage im = (ImapMessage) message;
        ImapString size = list.getKeyedStringOrEmpty("RFC822.SIZE");
        // RFC822.SIZE is set only when present; otherwise the size is left as it was.
        if (!size.isEmpty()) im.mSize = size.getNumberOrZero();
        ImapString date = list.getKeyedStringOrEmpty("INTERNALDATE");
        if (!date.isEmpty()) {
            try {
                // INTERNALDATE looks like dd-MMM-yyyy HH:mm:ss plus a zone offset; a value that
                // does not parse leaves mInternalDate unchanged.
                im.mInternalDate = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss Z", Locale.US)
                        .parse(date.getString()).getTime();
            } catch (java.text.ParseException e) {
                // keep 0
            }
        }
        // Servers echo the header section as BODY[HEADER], without PEEK, so that is the key looked
        // up.
        ImapString header = list.getKeyedStringOrEmpty("BODY[HEADER]");
        if (!header.isEmpty()) {
            im.parse(header.getAsStream());
            if (im instanceof HuxImapStore.HuxImapMessage) {
                ((HuxImapStore.HuxImapMessage) im).updateHuxMessage(mStore.getContext(),
                        header.getString());
            }
        }
        ImapList structure = list.getKeyedListOrEmpty("BODYSTRUCTURE");
        if (!structure.isEmpty()) {
            // "1" is the starting id; when the top level is multipart, its children are numbered
            // 1, 2, ... instead.
            parseBodyStructure(structure, im, "1");
        }
        ImapString body = list.getKeyedStringOrEmpty("BODY[]", true);
        if (!body.isEmpty()) {
            im.parse(body.getAsStream());
        }
        if (fetchPart != null) {
            ImapString content = list.getKeyedStringOrEmpty("BODY[" + partId(fetchPart) + "]");
            String[] enc = fetchPart.getHeader("Content-Transfer-Encoding");
            // The section arrives still transfer-encoded, so it is decoded with the
            // Content-Transfer-Encoding that BODYSTRUCTURE gave the part.
            fetchPart.setBody(decodeBody(content.getBytes(), enc == null ? null : enc[0]));
        }
    }

    private static BinaryTempFileBody decodeBody(byte[] data, String encoding) throws IOException {
        // Only base64 and quoted-printable are decoded; any other or missing encoding keeps the
        // bytes as they are.
        if ("base64".equalsIgnoreCase(encoding)) {
            data = Base64.getMimeDecoder().decode(data);
        } else if ("quoted-printable".equalsIgnoreCase(encoding)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < data.length; i++) {
                // A soft line break, an = before CR LF or before LF, is dropped together with its
                // line ending: "ab=\r\ncd" gives "abcd".
                if (data[i] == '=' && i + 1 < data.length && (data[i + 1] == '\r'
                        || data[i + 1] == '\n')) {
                    i += data[i + 1] == '\r' ? 2 : 1;
                } else if (data[i] == '=' && i + 2 < data.length
                        && Character.digit(data[i + 1], 16) >= 0
                        && Character.digit(data[i + 2], 16) >= 0) {
                    // Example: =3D gives byte 0x3D; an = not followed by two hex digits is written
                    // as it is.
                    out.write(Integer.parseInt(new String(data, i + 1, 2), 16));
                    i += 2;
                } else {
                    out.write(data[i]);
                }
            }
            data = out.toByteArray();
        }
        BinaryTempFileBody body = new BinaryTempFileBody();
        OutputStream out = body.getOutputStream();
        out.write(data);
        out.close();
        return body;
    }

    /** Builds the part tree of a BODYSTRUCTURE; each leaf gets its part id in STORE_DATA_HEADER. */
    private static void parseBodyStructure(ImapList bs, Part part, String id)
            throws MessagingException {
        // A BODYSTRUCTURE that starts with a list is multipart: its leading lists are the children
        // and the first string after them is the subtype.
        if (bs.getElementOrNone(0) instanceof ImapList) {
            MimeMultipart mp = new MimeMultipart(bs.getStringOrEmpty(
                    firstString(bs)).getString().toLowerCase());
            for (int i = 0; i < bs.size() && bs.getElementOrNone(i) instanceof ImapList; i++) {
                MimeBodyPart child = new MimeBodyPart();
                // Ids follow IMAP section numbers: children of the top message are 1, 2, ..., and
                // children of a nested multipart take its id plus .n, e.g. 2.1.
                parseBodyStructure(bs.getListOrEmpty(i), child,
                        id.equals("1") && !(part instanceof MimeBodyPart) ? Integer.toString(i + 1)
                                : id + "." + (i + 1));
                mp.addBodyPart(child);
            }
            part.setHeader("Content-Type", "multipart/" + mp.getSubType());
            part.setBody(mp);
            return;
        }
        // A single part lists type, subtype, then parameter pairs: ("TEXT" "PLAIN" ("CHARSET"
        // "UTF-8") ...) gives TEXT/PLAIN;\r\n charset="UTF-8", with the type's case kept as sent.
        StringBuilder type = new StringBuilder(bs.getStringOrEmpty(0).getString() + "/"
                + bs.getStringOrEmpty(1).getString());
        ImapList params = bs.getListOrEmpty(2);
        for (int i = 0; i + 1 < params.size(); i += 2) {
            type.append(";\r\n ").append(params.getStringOrEmpty(i).getString().toLowerCase())
                    .append("=\"").append(params.getStringOrEmpty(i + 1).getString()).append('"');
        }
        part.setHeader("Content-Type", type.toString());
        // Element 3 is the body id and element 5 the transfer encoding; element 6, the size, is
        // used for the disposition below.
        if (!bs.getStringOrEmpty(3).isEmpty()) {
            part.setHeader("Content-ID", bs.getStringOrEmpty(3).getString());
        }
        if (!bs.getStringOrEmpty(5).isEmpty()) {
            part.setHeader("Content-Transfer-Encoding", bs.getStringOrEmpty(5).getString());
        }
        // Lists from element 7 on are scanned, and the first ATTACHMENT or INLINE list found
        // becomes the Content-Disposition.
        for (int i = 7; i < bs.size(); i++) {
            ImapList disp = bs.getListOrEmpty(i);
            if (disp.is(0, "ATTACHMENT") || disp.is(0, "INLINE")) {
                StringBuilder d = new StringBuilder(disp.getStringOrEmpty(0).getString()
                        .toLowerCase());
                ImapList dp = disp.getListOrEmpty(1);
                for (int j = 0; j + 1 < dp.size(); j += 2) {
                    d.append(";\r\n ").append(dp.getStringOrEmpty(j).getString().toLowerCase())
                            .append("=\"").append(dp.getStringOrEmpty(j + 1).getString())
                            .append('"');
                }
                // Without a SIZE parameter, the body size from element 6 is appended, e.g.
                // size=1024.
                if (dp.getKeyedStringOrEmpty("SIZE").isEmpty()) {
                    d.append(";\r\n size=").append(bs.getStringOrEmpty(6).getNumberOrZero());
                }
                part.setHeader("Content-Disposition", d.toString());
                break;
            }
        }
        // Every leaf records its id, which fetch later requests as BODY.PEEK[id]; multipart nodes
        // get no id.
        part.setHeader(STORE_DATA_HEADER, id);
    }

    private static int firstString(ImapList list) {
        int i = 0;
        while (list.getElementOrNone(i) instanceof ImapList) i++;
        return i;
    }

    /** UID STORE of the flags on the server. */
    public void setFlags(Message[] messages, Flag[] flags, boolean value)
            throws MessagingException {
        checkOpen();
        StringBuilder uids = new StringBuilder();
        for (Message m : messages) {
            if (uids.length() > 0) uids.append(',');
            uids.append(m.getUid());
        }
        StringBuilder names = new StringBuilder();
        for (Flag f : flags) {
            if (names.length() > 0) names.append(' ');
            // Any flag other than the first four is sent as \Draft.
            names.append(f == Flag.SEEN ? "\\Seen" : f == Flag.FLAGGED ? "\\Flagged"
                    : f == Flag.ANSWERED ? "\\Answered" : f == Flag.DELETED ? "\\Deleted"
                    : "\\Draft");
        }
        try {
            // FLAGS.SILENT asks the server not to echo the new flags back; + adds the flags and -
            // removes them.
            mConnection.executeSimpleCommand(String.format("UID STORE %s %sFLAGS.SILENT (%s)",
                    uids, value ? "+" : "-", names));
        } catch (IOException ioe) {
            throw ioExceptionHandler(mConnection, ioe);
        } finally {
            destroyResponses();
        }
    }

    /** UID COPY into another folder of the store; the new UIDs (UIDPLUS COPYUID) or null. */
    public String copyMessages(Message[] messages, String folderName) throws MessagingException {
        checkOpen();
        StringBuilder uids = new StringBuilder();
        for (Message m : messages) {
            if (uids.length() > 0) uids.append(',');
            uids.append(m.getUid());
        }
        try {
            List<ImapResponse> responses = mConnection.executeSimpleCommand(String.format(
                    "UID COPY %s \"%s\"", uids,
                    ImapStore.encodeFolderName(folderName, mStore.mPathPrefix)));
            // COPYUID arrives in the tagged OK, which is the last response; its elements are the
            // keyword, UIDVALIDITY, the source UIDs and, at index 3, the UIDs in the target
            // folder.
            ImapList code = responses.get(responses.size() - 1).getListOrEmpty(1);
            return code.is(0, "COPYUID") ? code.getStringOrEmpty(3).getString() : null;
        } catch (IOException ioe) {
            throw ioExceptionHandler(mConnection, ioe);
        } finally {
            destroyResponses();
        }
    }

    /** APPEND of a whole message, marked read; its new UID (UIDPLUS APPENDUID) or null. */
    public String appendMessage(byte[] message) throws MessagingException {
        checkOpen();
        try {
            // The message length is sent as a literal size; the bytes are written only after the
            // server's continuation.
            mConnection.sendCommand(String.format("APPEND \"%s\" (\\Seen) {%d}",
                    ImapStore.encodeFolderName(mName, mStore.mPathPrefix), message.length), false);
            ImapResponse r;
            while (!(r = mConnection.readResponse()).isTagged()) {
                if (r.isContinuationRequest()) {
                    OutputStream out = mConnection.mTransport.getOutputStream();
                    out.write(message);
                    // The CRLF after the literal ends the APPEND command line.
                    out.write("\r\n".getBytes());
                    out.flush();
                } else {
                    handleUntaggedResponse(r);
                }
            }
            if (!r.isOk()) {
                throw new MessagingException("APPEND refused: " + r.getStatusResponseTextOrEmpty());
            }
            ImapList code = r.getListOrEmpty(1);
            // APPENDUID carries UIDVALIDITY and then the new UID, so element 2 is the UID.
            return code.is(0, "APPENDUID") ? code.getStringOrEmpty(2).getString() : null;
        } catch (IOException ioe) {
            throw ioExceptionHandler(mConnection, ioe);
        } finally {
            destroyResponses();
        }
    }

    @Override
    public void expunge() throws MessagingException {
        checkOpen();
        try {
            for (ImapResponse r : mConnection.executeSimpleCommand("EXPUNGE")) {
                // Each untagged EXPUNGE lowers mMessageCount.
                if (!r.isTagged()) handleUntaggedResponse(r);
            }
        } catch (IOException ioe) {
            throw ioExceptionHandler(mConnection, ioe);
        } finally {
            destroyResponses();
        }
    }

    /**
     * Lets IOException escape unwrapped, so open can tell a lost connection apart.
     */
    public void noop() throws IOException, MessagingException {
        checkOpen();
        for (ImapResponse r : mConnection.executeSimpleCommand("NOOP")) {
            if (!r.isTagged()) handleUntaggedResponse(r);
        }
        destroyResponses();
    }

    /** Starts IDLE (RFC 2177); changes reported before the server's "+" are in the result. */
    public ImapIdleResult idle() throws IOException, MessagingException {
        if (!isOpen()) {
            open(OpenMode.READ_WRITE);
        }
        ImapIdleResult result = new ImapIdleResult();
        // Set before IDLE is sent so changes reported before the continuation are recorded.
        mIdleResult = result;
        mConnection.sendCommand("IDLE", false);
        ImapResponse r;
        while (!(r = mConnection.readResponse()).isContinuationRequest()) {
            if (r.isTagged()) {
                // A tagged reply instead of + means the server refused; the result is unset so
                // later untagged lines do not count as IDLE changes.
                mIdleResult = null;
                throw new MessagingException("IDLE refused: " + r.getStatusResponseTextOrEmpty());
            }
            handleUntaggedResponse(r);
        }
        return result;
    }

    /** Blocks until the server reports a change of the folder, or ends the IDLE. */
    public ImapIdleResult getIdleResponse() throws IOException, MessagingException {
        // Reuses the result from idle so changes seen before + still count; a fresh one is used if
        // none is set.
        ImapIdleResult result = mIdleResult != null ? mIdleResult : new ImapIdleResult();
        mIdleResult = result;
        ImapConnection connection = mConnection;
        if (connection == null) {
            throw new MessagingException(MessagingException.IOERROR, "Folder closed");
        }
        ImapResponse r;
        do {
            r = connection.readResponse();
            if (!r.isTagged()) handleUntaggedResponse(r);
        } while (!r.isTagged() && !result.hasFolderAltered());
        return result;
    }

    /** Ends the IDLE and reads up to its tagged reply. */
    public ImapIdleResult done() throws IOException, MessagingException {
        ImapIdleResult result = new ImapIdleResult();
        // A fresh result collects the untagged lines the server sends between DONE and the tagged
        // OK.
        mIdleResult = result;
        try {
            checkOpen();
            mConnection.writeLine("DONE");
            ImapResponse r;
            do {
                r = mConnection.readResponse();
                if (!r.isTagged()) handleUntaggedResponse(r);
            } while (!r.isTagged());
        } finally {
            // Cleared even on failure, so later commands do not report into an IDLE result.
            mIdleResult = null;
            destroyResponses();
        }
        return result;
    }

    /** Sends DONE only; the thread blocked in getIdleResponse reads the reply. */
    public void doneOnly() throws IOException, MessagingException {
        checkOpen();
        // Used when another thread is blocked in getIdleResponse on this connection; that thread
        // reads the tagged reply and returns.
        mConnection.writeLine("DONE");
    }
}
