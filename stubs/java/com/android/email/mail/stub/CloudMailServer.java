/*
 * Accepts loopback IMAP and SMTP connections, each served on its own daemon thread by an
 * ImapSession or SmtpSession over one shared GreenMail store. Mod-sequences in mState and
 * mVanished advance only when refresh runs (on SELECT, UID STORE and EXPUNGE), so store changes
 * made by other means reach HIGHESTMODSEQ and QRESYNC only after one of those. GENURLAUTH tokens
 * in mTokens are what SMTP BURL later checks.
 */
package com.android.email.mail.stub;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.Flags;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stands for the carrier's cloud mail servers behind the "hux_imap"/"hux_smtp" account, on
 * loopback, over GreenMail's message store (users, folders, messages, flags, UIDs). It adds what
 * GreenMail's own servers lack: IMAP ENABLE QRESYNC/CONDSTORE (mod-sequences kept here, SELECT
 * with QRESYNC answering VANISHED (EARLIER) and the changed FETCHes), APPEND CATENATE (TEXT
 * literals and URL parts), GENURLAUTH (INTERNAL tokens), and SMTP with BURL (RFC 4468) that
 * fetches the message by its URLAUTH URL. Plain SEARCH/FETCH/STORE/COPY/EXPUNGE/IDLE are served
 * too, for one session at a time per connection. Messages sent by SMTP are kept in received.
 */
public class CloudMailServer {
    private final GreenMail mGreenMail;
    private final ServerSocket mImap;
    private final ServerSocket mSmtp;
    private long mModSeq = 1;
    /** folder -> uid -> {modseq, flags} */
    private final Map<String, TreeMap<Long, Object[]>> mState = new HashMap<>();
    /** folder -> uid -> modseq of its expunge */
    private final Map<String, TreeMap<Long, Long>> mVanished = new HashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public CloudMailServer(GreenMail greenMail) throws IOException {
        mGreenMail = greenMail;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        mImap = new ServerSocket(0, 10, loopback);
        mSmtp = new ServerSocket(0, 10, loopback);
        accept(mImap, true);
        accept(mSmtp, false);
    }

    public int getImapPort() {
        return mImap.getLocalPort();
    }

    public int getSmtpPort() {
        return mSmtp.getLocalPort();
    }

    public void stop() throws IOException {
        mImap.close();
        mSmtp.close();
    }

    private void accept(final ServerSocket server, final boolean imap) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket s = server.accept();
                    Thread session = new Thread(() -> {
                        try {
                            if (imap) new ImapSession(s).run(); else new SmtpSession(s).run();
                        } catch (Exception e) {
                            // session ends
                        } finally {
                            try { s.close(); } catch (IOException e) { }
                        }
                    });
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private static String flagString(Flags f) {
        ArrayList<String> names = new ArrayList<>();
        if (f.contains(Flags.Flag.SEEN)) names.add("\\Seen");
        if (f.contains(Flags.Flag.FLAGGED)) names.add("\\Flagged");
        if (f.contains(Flags.Flag.ANSWERED)) names.add("\\Answered");
        if (f.contains(Flags.Flag.DELETED)) names.add("\\Deleted");
        if (f.contains(Flags.Flag.DRAFT)) names.add("\\Draft");
        Collections.addAll(names, f.getUserFlags());
        return String.join(" ", names);
    }

    /** Brings the mod-sequences up to date with the store: new, changed and expunged messages. */
    private synchronized void refresh(String name, MailFolder folder) {
        TreeMap<Long, Object[]> state = mState.computeIfAbsent(name, k -> new TreeMap<>());
        TreeMap<Long, Long> vanished = mVanished.computeIfAbsent(name, k -> new TreeMap<>());
        HashMap<Long, String> now = new HashMap<>();
        for (StoredMessage m : folder.getMessages()) now.put(m.getUid(), flagString(m.getFlags()));
        for (Long uid : new ArrayList<>(state.keySet())) {
            if (!now.containsKey(uid)) {
                state.remove(uid);
                vanished.put(uid, ++mModSeq);
            }
        }
        for (Map.Entry<Long, String> e : now.entrySet()) {
            Object[] s = state.get(e.getKey());
            if (s == null || !s[1].equals(e.getValue())) {
                state.put(e.getKey(), new Object[] {++mModSeq, e.getValue()});
            }
        }
    }

    /** Raw bytes of a message, or of a section: "1.2" (part body), "1.MIME" (part header). */
    static byte[] section(MimeMessage message, String section) throws Exception {
        if (section == null || section.isEmpty()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            message.writeTo(out);
            return out.toByteArray();
        }
        boolean mime = section.endsWith(".MIME");
        String[] path = section.replace(".MIME", "").split("\\.");
        Part part = message;
        for (String p : path) {
            Object content = part.getContent();
            part = content instanceof Multipart
                    ? ((Multipart) content).getBodyPart(Integer.parseInt(p) - 1) : part;
        }
        if (mime) {
            StringBuilder sb = new StringBuilder();
            for (java.util.Enumeration<String> e = ((jakarta.mail.internet.MimePart) part).getAllHeaderLines();
                    e.hasMoreElements(); ) {
                sb.append(e.nextElement()).append("\r\n");
            }
            return sb.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
        }
        InputStream in = part instanceof jakarta.mail.internet.MimeBodyPart
                ? ((jakarta.mail.internet.MimeBodyPart) part).getRawInputStream()
                : ((MimeMessage) part).getRawInputStream();
        return in.readAllBytes();
    }

    /** The message that an IMAP URL names: imap://user@host:port/box;UIDVALIDITY=v/;UID=n... */
    byte[] resolveUrl(GreenMailUser user, String url) throws Exception {
        String path = url.replaceFirst("^imap://[^/]*/", "").replaceFirst("^/", "");
        String box = path.substring(0, path.indexOf(';'));
        java.util.regex.Matcher uid = java.util.regex.Pattern.compile("UID=(\\d+)",
                java.util.regex.Pattern.CASE_INSENSITIVE).matcher(path);
        java.util.regex.Matcher sec = java.util.regex.Pattern.compile("SECTION=([^;/\"]+)",
                java.util.regex.Pattern.CASE_INSENSITIVE).matcher(path);
        uid.find();
        MailFolder folder = mGreenMail.getManagers().getImapHostManager().getFolder(user, box);
        StoredMessage m = folder.getMessage(Long.parseLong(uid.group(1)));
        return section(m.getMimeMessage(), sec.find() ? sec.group(1) : null);
    }

    /** Line and literal reader of a session. */
    static class Reader {
        final InputStream mIn;
        final OutputStream mOut;

        Reader(Socket s) throws IOException {
            mIn = new java.io.BufferedInputStream(s.getInputStream());
            mOut = s.getOutputStream();
        }

        String line() throws IOException {
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = mIn.read()) != '\n') {
                if (c < 0) throw new IOException("closed");
                if (c != '\r') sb.append((char) c);
            }
            return sb.toString();
        }

        void send(String s) throws IOException {
            mOut.write((s + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            mOut.flush();
        }

        /** A command with its literals: literal bytes are kept as "\0index\0" placeholders. */
        String command(List<byte[]> literals) throws IOException {
            StringBuilder cmd = new StringBuilder();
            String line = line();
            java.util.regex.Pattern lit = java.util.regex.Pattern.compile("\\{(\\d+)\\+?\\}$");
            while (true) {
                java.util.regex.Matcher m = lit.matcher(line);
                if (!m.find()) {
                    return cmd.append(line).toString();
                }
                cmd.append(line, 0, m.start());
                send("+ go ahead");
                byte[] data = mIn.readNBytes(Integer.parseInt(m.group(1)));
                cmd.append('\0').append(literals.size()).append('\0');
                literals.add(data);
                line = line();
            }
        }
    }

    /** Splits a command into atoms, quoted strings, literal placeholders and ( ) tokens. */
    static List<String> tokens(String s) {
        ArrayList<String> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == ' ') {
                i++;
            } else if (c == '(' || c == ')') {
                out.add(String.valueOf(c));
                i++;
            } else if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    sb.append(s.charAt(i) == '\\' ? s.charAt(++i) : s.charAt(i));
                }
                out.add("\"" + sb);
                i++;
            } else {
                int j = i;
                int depth = 0;
                while (j < s.length() && (depth > 0 || (s.charAt(j) != ' ' && s.charAt(j) != ')'
                        && s.charAt(j) != '('))) {
                    if (s.charAt(j) == '[') depth++;
                    if (s.charAt(j) == ']') depth--;
                    j++;
                }
                out.add(s.substring(i, j));
                i = j;
            }
        }
        return out;
    }

    private static String unquote(String token) {
        return token.startsWith("\"") ? token.substring(1) : token;
    }

    class ImapSession {
        final Reader mR;
        GreenMailUser mUser;
        String mName;
        MailFolder mFolder;

        ImapSession(Socket s) throws IOException {
            mR = new Reader(s);
        }

        void run() throws Exception {
            mR.send("* OK [CAPABILITY IMAP4rev1 IDLE ENABLE QRESYNC CONDSTORE CATENATE URLAUTH"
                    + " UIDPLUS] cloud mail ready");
            while (true) {
                ArrayList<byte[]> literals = new ArrayList<>();
                String line = mR.command(literals);
                List<String> t = tokens(line);
                if (t.size() < 2) continue;
                String tag = t.get(0);
                String cmd = t.get(1).toUpperCase();
                if (cmd.equals("UID")) cmd = "UID " + t.remove(2).toUpperCase();
                try {
                    if (!handle(tag, cmd, t.subList(2, t.size()), literals)) return;
                } catch (Exception e) {
                    mR.send(tag + " NO " + e);
                }
            }
        }

        boolean handle(String tag, String cmd, List<String> a, List<byte[]> literals)
                throws Exception {
            switch (cmd) {
                case "CAPABILITY":
                    mR.send("* CAPABILITY IMAP4rev1 IDLE ENABLE QRESYNC CONDSTORE CATENATE URLAUTH"
                            + " UIDPLUS");
                    break;
                case "LOGIN":
                    if (!mGreenMail.getManagers().getUserManager().test(unquote(a.get(0)),
                            unquote(a.get(1)))) {
                        mR.send(tag + " NO [AUTHENTICATIONFAILED] Invalid credentials");
                        return true;
                    }
                    mUser = mGreenMail.getManagers().getUserManager().getUser(unquote(a.get(0)));
                    break;
                case "LOGOUT":
                    mR.send("* BYE");
                    mR.send(tag + " OK LOGOUT completed");
                    return false;
                case "ENABLE":
                    // Always answers ENABLED QRESYNC CONDSTORE whatever the client listed, unlike
                    // IMAP, where ENABLED names only the requested extensions the server turned
                    // on.
                    mR.send("* ENABLED QRESYNC CONDSTORE");
                    break;
                case "NOOP":
                    break;
                case "LIST":
                    for (MailFolder f : mGreenMail.getManagers().getImapHostManager()
                            .listMailboxes(mUser, "*")) {
                        mR.send("* LIST () \"/\" \"" + f.getFullName().replaceFirst(".*?#mail\\.",
                                "").replaceFirst("^#user\\." + mUser.getLogin() + "\\.", "") + "\"");
                    }
                    break;
                case "SELECT":
                case "EXAMINE":
                    select(a);
                    // EXAMINE is treated exactly like SELECT and answers READ-WRITE, unlike IMAP,
                    // where EXAMINE opens the mailbox read-only and answers READ-ONLY.
                    mR.send(tag + " OK [READ-WRITE] SELECT completed");
                    return true;
                case "UID SEARCH":
                    mR.send("* SEARCH" + search(a));
                    break;
                case "UID FETCH":
                    fetch(a);
                    break;
                case "UID STORE":
                    for (long uid : uids(a.get(0))) {
                        StoredMessage m = mFolder.getMessage(uid);
                        if (m == null) continue;
                        Flags flags = new Flags();
                        for (String f : a.subList(a.indexOf("(") + 1, a.indexOf(")"))) {
                            String n = f.toUpperCase();
                            if (n.equals("\\SEEN")) flags.add(Flags.Flag.SEEN);
                            else if (n.equals("\\FLAGGED")) flags.add(Flags.Flag.FLAGGED);
                            else if (n.equals("\\ANSWERED")) flags.add(Flags.Flag.ANSWERED);
                            else if (n.equals("\\DELETED")) flags.add(Flags.Flag.DELETED);
                            else if (n.equals("\\DRAFT")) flags.add(Flags.Flag.DRAFT);
                            else flags.add(f);
                        }
                        m.setFlags(flags, a.get(1).startsWith("+"));
                    }
                    refresh(mName, mFolder);
                    break;
                case "UID COPY": {
                    MailFolder target = mGreenMail.getManagers().getImapHostManager()
                            .getFolder(mUser, unquote(a.get(1)));
                    StringBuilder dst = new StringBuilder();
                    for (long uid : uids(a.get(0))) {
                        if (dst.length() > 0) dst.append(',');
                        dst.append(mFolder.copyMessage(uid, target));
                    }
                    mR.send(tag + " OK [COPYUID " + target.getUidValidity() + " " + a.get(0) + " "
                            + dst + "] COPY completed");
                    return true;
                }
                case "EXPUNGE":
                    // No untagged EXPUNGE or VANISHED responses are sent for the removed messages,
                    // unlike IMAP, which reports each expunged message to the session.
                    mFolder.expunge();
                    refresh(mName, mFolder);
                    break;
                case "CLOSE":
                    // Only deselects the mailbox; unlike IMAP CLOSE, messages marked \Deleted are
                    // not expunged.
                    mFolder = null;
                    break;
                case "APPEND":
                    append(tag, a, literals);
                    return true;
                case "GENURLAUTH": {
                    String url = unquote(a.get(0));
                    String token = UUID.randomUUID().toString().replace("-", "");
                    synchronized (mTokens) {
                        mTokens.put(url, token);
                    }
                    mR.send("* GENURLAUTH \"" + url + ":internal:" + token + "\"");
                    break;
                }
                case "IDLE":
                    idle(tag);
                    // Unlike IMAP, where IDLE ends only on a DONE line, any line ends it here.
                    // While idling, the folder's message count is polled every 100 ms, and only a
                    // change in that count is reported, as EXISTS.
                    return true;
                default:
                    mR.send(tag + " BAD " + cmd + " not supported");
                    return true;
            }
            mR.send(tag + " OK " + cmd + " completed");
            return true;
        }

        void select(List<String> a) throws Exception {
            mName = unquote(a.get(0));
            mFolder = mGreenMail.getManagers().getImapHostManager().getFolder(mUser, mName);
            if (mFolder == null) throw new Exception("No such mailbox " + mName);
            refresh(mName, mFolder);
            List<StoredMessage> messages = mFolder.getMessages();
            mR.send("* FLAGS (\\Answered \\Flagged \\Deleted \\Seen \\Draft)");
            mR.send("* " + messages.size() + " EXISTS");
            // RECENT is always reported as 0, whereas an IMAP server counts the messages that are
            // new to the session.
            mR.send("* 0 RECENT");
            mR.send("* OK [UIDVALIDITY " + mFolder.getUidValidity() + "] UIDs valid");
            mR.send("* OK [UIDNEXT " + mFolder.getUIDNext() + "] Predicted next UID");
            mR.send("* OK [HIGHESTMODSEQ " + mModSeq + "] Highest");
            int q = a.indexOf("QRESYNC");
            if (q < 0) return;
            // (QRESYNC (uidvalidity modseq known-uids))
            long since = Long.parseLong(a.get(q + 3));
            String known = a.get(q + 4).equals(")") ? "1:*" : a.get(q + 4);
            StringBuilder gone = new StringBuilder();
            synchronized (CloudMailServer.this) {
                for (Map.Entry<Long, Long> e : mVanished.get(mName).entrySet()) {
                    if (e.getValue() > since && inSet(e.getKey(), known)) {
                        if (gone.length() > 0) gone.append(',');
                        gone.append(e.getKey());
                    }
                }
            }
            if (gone.length() > 0) mR.send("* VANISHED (EARLIER) " + gone);
            int seq = 0;
            for (StoredMessage m : messages) {
                seq++;
                Object[] s = mState.get(mName).get(m.getUid());
                if ((Long) s[0] > since) {
                    mR.send("* " + seq + " FETCH (UID " + m.getUid() + " FLAGS (" + s[1]
                            + ") MODSEQ (" + s[0] + "))");
                }
            }
        }

        String search(List<String> a) throws Exception {
            List<StoredMessage> messages = mFolder.getMessages();
            StringBuilder sb = new StringBuilder();
            String set = a.isEmpty() ? "1:*" : a.get(0);
            boolean hasSet = set.matches("[0-9:*,]+");
            // Only a leading sequence set, NOT DELETED and TEXT narrow the result. Any other
            // search key is ignored and so matches every message, unlike IMAP, which applies every
            // criterion.
            boolean notDeleted = String.join(" ", a).toUpperCase().contains("NOT DELETED");
            int text = a.indexOf("TEXT");
            int seq = 0;
            for (StoredMessage m : messages) {
                seq++;
                if (hasSet && !inSet(seq, set.replace("*", Integer.toString(messages.size()))))
                    continue;
                if (notDeleted && m.isSet(Flags.Flag.DELETED)) continue;
                if (text >= 0 && !new String(section(m.getMimeMessage(), null),
                        StandardCharsets.ISO_8859_1).toLowerCase()
                        .contains(unquote(a.get(text + 1)).toLowerCase())) continue;
                sb.append(' ').append(m.getUid());
            }
            return sb.toString();
        }

        void fetch(List<String> a) throws Exception {
            List<StoredMessage> messages = mFolder.getMessages();
            // CHANGEDSINCE and MODSEQ items are not honoured here, so no MODSEQ is returned.
            // Fetching BODY[...] without PEEK never sets \Seen, unlike IMAP.
            String items = String.join(" ", a.subList(1, a.size())).toUpperCase();
            int seq = 0;
            for (StoredMessage m : messages) {
                seq++;
                if (!inSet(m.getUid(), a.get(0))) continue;
                StringBuilder sb = new StringBuilder("* " + seq + " FETCH (UID " + m.getUid());
                if (items.contains("FLAGS")) sb.append(" FLAGS (").append(flagString(m.getFlags())).append(')');
                if (items.contains("INTERNALDATE")) {
                    sb.append(" INTERNALDATE \"").append(m.getAttributes().getReceivedDateAsString()).append('"');
                }
                if (items.contains("RFC822.SIZE")) sb.append(" RFC822.SIZE ").append(m.getAttributes().getSize());
                if (items.contains("BODYSTRUCTURE")) {
                    sb.append(" BODYSTRUCTURE ").append(m.getAttributes().getBodyStructure(true));
                }
                java.util.regex.Matcher b = java.util.regex.Pattern.compile(
                        "BODY(?:\\.PEEK)?\\[([^\\]]*)\\]").matcher(items);
                while (b.find()) {
                    String sec = b.group(1);
                    byte[] data;
                    if (sec.equals("HEADER")) {
                        byte[] all = section(m.getMimeMessage(), null);
                        String s = new String(all, StandardCharsets.ISO_8859_1);
                        int end = s.indexOf("\r\n\r\n");
                        data = (end < 0 ? s : s.substring(0, end + 4)).getBytes(StandardCharsets.ISO_8859_1);
                    } else {
                        data = section(m.getMimeMessage(), sec);
                    }
                    sb.append(" BODY[").append(sec).append("] {").append(data.length).append("}\r\n");
                    mR.mOut.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
                    mR.mOut.write(data);
                    sb.setLength(0);
                }
                sb.append(')');
                mR.send(sb.toString());
            }
        }

        void append(String tag, List<String> a, List<byte[]> literals) throws Exception {
            String box = unquote(a.get(0));
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            Flags flags = new Flags();
            int i = 1;
            if (a.get(i).equals("(")) {
                for (i++; !a.get(i).equals(")"); i++) {
                    if (a.get(i).equalsIgnoreCase("\\Draft")) flags.add(Flags.Flag.DRAFT);
                    else if (a.get(i).equalsIgnoreCase("\\Seen")) flags.add(Flags.Flag.SEEN);
                    else if (!a.get(i).startsWith("\\")) flags.add(a.get(i));
                }
                i++;
            }
            if (a.get(i).equalsIgnoreCase("CATENATE")) {
                for (i += 2; i < a.size() && !a.get(i).equals(")"); i += 2) {
                    String v = a.get(i + 1);
                    if (a.get(i).equalsIgnoreCase("TEXT")) {
                        message.write(literals.get(Integer.parseInt(v.replace("\0", ""))));
                    } else {
                        message.write(resolveUrl(mUser, unquote(v)));
                    }
                }
            } else {
                message.write(literals.get(Integer.parseInt(a.get(i).replace("\0", ""))));
            }
            MailFolder folder = mGreenMail.getManagers().getImapHostManager().getFolder(mUser, box);
            long uid = folder.appendMessage(GreenMailUtil.newMimeMessage(
                    new java.io.ByteArrayInputStream(message.toByteArray())), flags, new Date());
            mR.send(tag + " OK [APPENDUID " + folder.getUidValidity() + " " + uid
                    + "] APPEND completed");
        }

        void idle(String tag) throws Exception {
            mR.send("+ idling");
            int count = mFolder.getMessageCount();
            while (mR.mIn.available() == 0) {
                Thread.sleep(100);
                if (mFolder.getMessageCount() != count) {
                    count = mFolder.getMessageCount();
                    mR.send("* " + count + " EXISTS");
                }
            }
            mR.line();
            mR.send(tag + " OK IDLE terminated");
        }
    }

    static boolean inSet(long n, String set) {
        for (String item : set.split(",")) {
            String[] r = item.split(":");
            long lo = Long.parseLong(r[0]);
            long hi = r.length == 1 ? lo : r[1].equals("*") ? Long.MAX_VALUE : Long.parseLong(r[1]);
            if (n >= Math.min(lo, hi) && n <= Math.max(lo, hi)) return true;
        }
        return false;
    }

    static long[] uids(String set) {
        ArrayList<Long> list = new ArrayList<>();
        for (String item : set.split(",")) {
            String[] r = item.split(":");
            long lo = Long.parseLong(r[0]);
            long hi = r.length == 1 ? lo : Long.parseLong(r[1]);
            for (long i = lo; i <= hi; i++) list.add(i);
        }
        return list.stream().mapToLong(Long::longValue).toArray();
    }

    class SmtpSession {
        final Reader mR;
        String mFrom;
        final ArrayList<String> mTo = new ArrayList<>();
        GreenMailUser mUser;

        SmtpSession(Socket s) throws IOException {
            mR = new Reader(s);
        }

        void run() throws Exception {
            mR.send("220 cloud smtp ready");
            while (true) {
                String line = mR.line();
                String upper = line.toUpperCase();
                if (upper.startsWith("EHLO") || upper.startsWith("HELO")) {
                    mR.send("250-localhost");
                    mR.send("250-AUTH PLAIN LOGIN");
                    mR.send("250-BURL imap");
                    mR.send("250 OK");
                } else if (upper.startsWith("AUTH PLAIN")) {
                    String[] p = new String(Base64.getDecoder().decode(line.substring(11).trim()),
                            StandardCharsets.UTF_8).split("\0");
                    login(p[1], p[2]);
                } else if (upper.startsWith("AUTH LOGIN")) {
                    mR.send("334 VXNlcm5hbWU6");
                    String u = new String(Base64.getDecoder().decode(mR.line()), StandardCharsets.UTF_8);
                    mR.send("334 UGFzc3dvcmQ6");
                    login(u, new String(Base64.getDecoder().decode(mR.line()), StandardCharsets.UTF_8));
                } else if (upper.startsWith("MAIL FROM:")) {
                    mFrom = line.substring(10).trim();
                    mTo.clear();
                    mR.send("250 OK");
                } else if (upper.startsWith("RCPT TO:")) {
                    mTo.add(line.substring(8).trim());
                    mR.send("250 OK");
                } else if (upper.startsWith("DATA")) {
                    mR.send("354 go ahead");
                    StringBuilder sb = new StringBuilder();
                    for (String l; !(l = mR.line()).equals("."); ) {
                        sb.append(l.startsWith(".") ? l.substring(1) : l).append("\r\n");
                    }
                    received.add(sb.toString());
                    mR.send("250 OK queued");
                } else if (upper.startsWith("BURL ")) {
                    // Unlike BURL, where chunks without LAST accumulate until a LAST chunk
                    // completes the message, each BURL command here delivers one whole message at
                    // once.
                    burl(line.substring(5).trim());
                } else if (upper.startsWith("QUIT")) {
                    mR.send("221 bye");
                    return;
                } else if (upper.startsWith("RSET") || upper.startsWith("NOOP")) {
                    mR.send("250 OK");
                } else {
                    mR.send("502 not supported");
                }
            }
        }

        void login(String user, String pass) throws IOException {
            if (mGreenMail.getManagers().getUserManager().test(user, pass)) {
                mUser = mGreenMail.getManagers().getUserManager().getUser(user);
                mR.send("235 Authenticated");
            } else {
                mR.send("535 Authentication failed");
            }
        }

        /** BURL imap://...;urlauth=anonymous:INTERNAL:token LAST (RFC 4468). */
        void burl(String args) throws Exception {
            String url = args.replaceFirst("(?i)\\s+LAST$", "");
            int at = url.toLowerCase().lastIndexOf(":internal:");
            String token;
            synchronized (mTokens) {
                // The token is looked up by the URL text before its last ":internal:", as
                // GENURLAUTH stored it. The token is not tied to the user who generated it, and a
                // URL without that marker is refused.
                token = at < 0 ? null : mTokens.get(url.substring(0, at));
            }
            if (mUser == null || mTo.isEmpty() || token == null
                    || !token.equals(url.substring(at + 10))) {
                mR.send("554 5.7.0 URL not authorized");
                return;
            }
            received.add(new String(resolveUrl(mUser, url), StandardCharsets.ISO_8859_1));
            mR.send("250 2.5.0 BURL delivered");
        }
    }
}
