package com.rentebex.eas.engine.protocol;

import com.rentebex.eas.engine.protocol.namespace.Base64StringElement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Hashtable;

import org.xmlpull.v1.XmlSerializer;

/**
 * The WbxmlSerializer is a SAX-like XmlSerializer for WBXML. To simplify development, we implement a means of
 * creating WBXML without knowing ahead of time the length of strings, opaque data chunks, etc.
 *
 * In the middle of a document, data are written NOT to the output stream but to a buffer (a
 * ByteArrayOutputStream). The output stream is written at document boundaries (when the document is
 * started or finished).
 *
 * TLV format: T: Token (one byte) V: Value (depends on token)
 *
 * There are three types of tokens: 0 application token [a named token (e.g. SYNC) located in a specified
 * xmlns] 1 WAP extension [a named token related to WAP WBXML usage (STR_I = inline string, OPAQUE = opaque
 * data] 2 Literal [anything not in the default XHTML table which is not transmitted as STR_I]
 *
 * WAP extension tokens are described as follows: STR_I [0x03] Value: String, ends in 0x00
 * ENTITY [0x02] Value: Unicode integer (see WBXML 1.1 spec)
 * STR_T [0x83] Value: Integer offset into string table
 * EXT_ID_0 ... [0x84...[0x86] Value: Integer offset in string table
 * PI [0x43] Value: Attributes
 * OPAQUE [0xC3] Value: N-byte Integer length followed by N bytes of data
 * OPAQUE tokens are written at the time they are received.
 * STR_I text is saved up until the end tag, allowing for a single BLOCK of
 * characters to be written instead of several (which happens when chunks are written in pieces)
 */
public class WbxmlSerializer implements XmlSerializer {

    /**
     * Maps namespace plus tag name, such as "AirSync:" plus "Sync", to {code page, token}. It is
     * filled once in the static block and only read afterwards.
     */
    static Hashtable sTagTable = new Hashtable();

    private String encoding;
    OutputStream out;
    /**
     * Holds the body until endDocument; the header goes straight to out so the string table length
     * can be written between the header and the body.
     */
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    /**
     * Text of the current element, written as one STR_I at the next end tag.
     */
    StringBuffer accumulated = new StringBuffer();

    /**
     * Code page of the last tag written. It starts at 0, so AirSync tags need no page switch
     * first.
     */
    private int tagPage;
    int depth;
    String name;
    String namespace;
    /**
     * Start tag not yet written, because whether it has content is known only at the next event.
     */
    String pending;

    /**
     * Set for each start tag by setOpaqueFlag; isBase64Format is read only while isOpaque is true.
     */
    private boolean isOpaque = false;
    private boolean isBase64Format = false;

    // Register the tags of every code page
    static {
        // Each page number must equal the index of its namespace in WbxmlHelper.NAMESPACE_TABLE,
        // since setTagTable prefixes every tag with that entry.
        setTagTable(0x00, WbxmlHelper.TAGS_FOR_AIR_SYNC);
        setTagTable(0x01, WbxmlHelper.TAGS_FOR_CONTACTS);
        setTagTable(0x02, WbxmlHelper.TAGS_FOR_EMAIL);
        setTagTable(0x03, WbxmlHelper.TAGS_FOR_AIR_NOTIFY);
        setTagTable(0x04, WbxmlHelper.TAGS_FOR_CALENDAR);
        setTagTable(0x05, WbxmlHelper.TAGS_FOR_MOVE);
        setTagTable(0x06, WbxmlHelper.TAGS_FOR_ITEM_ESTIMATE);
        setTagTable(0x07, WbxmlHelper.TAGS_FOR_FOLDER_HIERARCHY);
        setTagTable(0x08, WbxmlHelper.TAGS_FOR_MEETING_RESPONSE);
        setTagTable(0x09, WbxmlHelper.TAGS_FOR_TASKS);
        setTagTable(0x0a, WbxmlHelper.TAGS_FOR_RESOLVE_RECIPIENTS);
        setTagTable(0x0b, WbxmlHelper.TAGS_FOR_VALIDATE_CERT);
        setTagTable(0x0c, WbxmlHelper.TAGS_FOR_CONTACTS2);
        setTagTable(0x0d, WbxmlHelper.TAGS_FOR_PING);
        setTagTable(0x0e, WbxmlHelper.TAGS_FOR_PROVISION);
        setTagTable(0x0f, WbxmlHelper.TAGS_FOR_SEARCH);
        setTagTable(0x10, WbxmlHelper.TAGS_FOR_GAL);
        setTagTable(0x11, WbxmlHelper.TAGS_FOR_AIR_SYNC_BASE);
        setTagTable(0x12, WbxmlHelper.TAGS_FOR_SETTINGS);
        setTagTable(0x13, WbxmlHelper.TAGS_FOR_DOCUMENT_LIBRARY);
        setTagTable(0x14, WbxmlHelper.TAGS_FOR_ITEM_OPERATIONS);
        setTagTable(0x15, WbxmlHelper.TAGS_FOR_COMPOSE_MAIL);
        setTagTable(0x16, WbxmlHelper.TAGS_FOR_MAIL2);
        setTagTable(0x17, WbxmlHelper.TAGS_FOR_NOTES);
        setTagTable(0x18, WbxmlHelper.TAGS_FOR_RIGHTS_MANAGEMENT);
    }

    /**
     * Attributes are discarded without writing anything.
     */
    public XmlSerializer attribute(String namespace, String name, String value) {
        return this;
    }

    public void cdsect(String cdsect) throws IOException {
        text(cdsect);
    }

    public void comment(String comment) {}

    public void docdecl(String docdecl) {
        throw new RuntimeException("Cannot write docdecl for WBXML");
    }

    public void entityRef(String er) {
        throw new RuntimeException("EntityReference not supported for WBXML");
    }

    public int getDepth() {
        return depth;
    }

    public boolean getFeature(String name) {
        return false;
    }

    public String getNamespace() {
        throw new RuntimeException("NYI");
    }

    public String getName() {
        throw new RuntimeException("NYI");
    }

    public String getPrefix(String nsp, boolean create) {
        throw new RuntimeException("NYI");
    }

    public Object getProperty(String name) {
        return null;
    }

    public void ignorableWhitespace(String sp) {}

    /**
     * Writes the string table length, always 0 since no table is used, after the header from
     * startDocument, then the whole buffered body.
     */
    public void endDocument() throws IOException {
        writeInt(out, 0x00);
        out.write(buf.toByteArray());
        out.flush();
    }

    public void flush() {
        // Not used
    }

    /**
     * Writes the pending start tag, first switching code page (0x00 then the page) only when the
     * page differs from the last tag's. When degenerated is true the element is empty, so the
     * WBXML content bit 0x40 stays clear and no END follows. A name missing from the tag table
     * throws.
     */
    public void checkPending(boolean degenerated) throws IOException {
        if (pending != null) {
            int[] entry = (int[])sTagTable.get(namespace + pending);
            if (entry == null) throw new RuntimeException("Unknown tag: " + namespace + pending);
            if (entry[0] != tagPage) {
                tagPage = entry[0];
                buf.write(0x00);
                buf.write(tagPage);
            }
            buf.write(degenerated ? entry[1] : entry[1] | 0x40);
            pending = null;
        }
    }

    public void processingInstruction(String pi) {
        throw new RuntimeException("PI NYI");
    }

    public void setFeature(String name, boolean value) {}

    public void setOutput(Writer writer) {
        throw new RuntimeException("Wbxml requires an OutputStream!");
    }

    /**
     * Replaces the body buffer, so anything buffered for an earlier output is dropped. The
     * encoding defaults to UTF-8.
     */
    public void setOutput(OutputStream out, String encoding) throws IOException {
        this.encoding = encoding == null? "UTF-8": encoding;
        this.out = out;
        buf = new ByteArrayOutputStream();
        tagPage = 0;
    }

    public void setPrefix(String prefix, String nsp) {}

    public void setProperty(String property, Object value) {
        throw new IllegalArgumentException("unknown property " + property);
    }

    public void startDocument(String encodingName, Boolean standalone) throws IOException {
        // Version 1.3
        out.write(0x03);
        // Unknown or missing document ID
        out.write(0x01);
        // Charset
        if (encodingName != null) encoding = encodingName;
        // Compared case-insensitively. Only UTF-8 and ISO-8859-1 are accepted because writeStrI
        // encodes text under this same name. Any other name throws after the first two header
        // bytes are already written.
        if (encoding.toUpperCase().equals("UTF-8")) {
            out.write(0x6a);
        } else if (encoding.toUpperCase().equals("ISO-8859-1")) {
            out.write(0x04);
        } else {
            throw new UnsupportedEncodingException(encodingName);
        }
    }

    // Save the tag and postpone doing anything with it until the next event
    // If we get another startTag, then the one we've got is not empty
    // If we get an endTag, then the one we've got is empty
    public XmlSerializer startTag(String namespace, String name) throws IOException {
        // An earlier pending tag now has a child, so it is written with the content bit set.
        checkPending(false);
        this.namespace = namespace;
        pending = name;
        depth++;
        // The opaque decision reads the namespace and name stored just above, so it must come
        // after them.
        setOpaqueFlag();
        return this;
    }

    /**
     * ComposeMail MIME is sent as the text's bytes in the platform default charset. Conversation
     * ids arrive as base64 and are sent as the decoded bytes. All other text becomes inline
     * strings.
     */
    private void setOpaqueFlag() {
        isOpaque = false;
        if (namespace == null || pending == null) return;
        if (namespace.equals("ComposeMail:") && pending.equals("MIME")) {
            isOpaque = true;
            isBase64Format = false;
        } else if ((namespace.equals("Email2:") && pending.equals("ConversationId"))
            || (namespace.equals("Email2:") && pending.equals("ConversationIndex"))
            || (namespace.equals("Search:") && pending.equals("ConversationId"))
            || (namespace.equals("ItemOperations:") && pending.equals("ConversationId"))) {
            isOpaque = true;
            isBase64Format = true;
        }
    }

    // Opaque data is written right away; other text is accumulated until the end tag.
    public XmlSerializer text(char[] chars, int start, int len) throws IOException {
        // Opaque data is written at once as OPAQUE; plain text is held so that several chunks form
        // a single STR_I.
        checkPending(false);
        if (isOpaque) {
            if (isBase64Format) writeWapExtension(
                0xC3,
                Base64StringElement.convertBase64ToByteArray(new String(chars, start, len)));
            else writeWapExtension(0xC3, new String(chars, start, len).getBytes());
        } else {
            writeStr(new String(chars, start, len));
        }
        return this;
    }

    public XmlSerializer text(String text) throws IOException {
        checkPending(false);
        if (isOpaque) {
            if (isBase64Format)
                writeWapExtension(0xC3, Base64StringElement.convertBase64ToByteArray(text));
            else writeWapExtension(0xC3, text.getBytes());
        } else {
            writeStr(text);
        }
        return this;
    }

    /**
     * Every \n becomes \r\n, including one already preceded by \r.
     */
    private void writeStr(String text) throws IOException {
        // Email wants/needs \r\n
        accumulated.append(text.replace("\n", "\r\n"));
    }

    // If we receive an end for a start tag that's pending, this tag is degenerate
    // Otherwise, write the END and pop
    public XmlSerializer endTag(String namespace, String name) throws IOException {
        // A tag still pending had no text and no children, so it is written as empty and gets no
        // END token.
        if (pending != null) {
            checkPending(true);
        } else {
            // Held text is written only here, at whichever end tag comes next. Text and child
            // elements must therefore not be mixed in one element, or the text lands inside the
            // child.
            if (accumulated.length() > 0) {
                // STR_I
                buf.write(0x03);
                writeStrI(buf, accumulated.toString());
                accumulated.setLength(0);
            }
            // END
            buf.write(0x01);
        }
        depth--;
        return this;
    }

    /**
     * Assumes that a tag boundary has been reached. Only OPAQUE (0xC3) is supported.
     *
     * @throws IOException
     */
    public void writeWapExtension(int token, Object content) throws IOException {
        checkPending(false);
        buf.write(token);
        switch (token) {
            case 0xC3:
                // OPAQUE
                byte[] arr = (byte[])content;
                // The length goes out as a WBXML multi-byte integer, followed by the raw bytes. An
                // empty array writes length 0 and no data.
                writeInt(buf, arr.length);
                buf.write(arr);
                return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * WBXML multi-byte integer: 7 bits per byte, most significant group first, with the high bit
     * set on every byte but the last. For example, 300 writes 0x82 0x2C, and 0 writes 0x00. The
     * value must not be negative, because the arithmetic shift never reaches 0 and the 5-byte
     * buffer overruns.
     */
    static void writeInt(OutputStream out, int value) throws IOException {
        byte[] buf = new byte[5];
        int i = 0;
        while (true) {
            buf[i++] = (byte)(value & 0x7F);
            value >>= 7;
            if (value == 0) break;
        }
        while (i > 1)
            out.write(buf[--i] | 0x80);
        out.write(buf[0]);
    }


    /**
     * Inline string in the document encoding, ended by a 0 byte; a 0 char inside the text would
     * end the string early.
     */
    void writeStrI(OutputStream out, String str) throws IOException {
        byte[] bytes = str.getBytes(encoding);
        out.write(bytes);
        out.write(0);
    }

    /**
     * The token for table index i is i + 5, since codes 0x00 to 0x04 are WBXML global tokens, so
     * index 0 becomes 0x05. Null entries leave gaps without shifting later tokens.
     */
    private static void setTagTable(int page, String[] table) {
        int len = table.length;
        for (int i = 0; i < len; i++) {
            if (table[i] == null) continue;
            int[] entry = { page, i + 5 };
            String name = WbxmlHelper.NAMESPACE_TABLE[page] + table[i];
            sTagTable.put(name, entry);
        }
    }
}
