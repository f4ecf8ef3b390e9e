/*
 * Saves a message with a long non-ASCII subject, named and quoted addresses, a Bcc, plain and HTML
 * text and two attachments. The test writes it out with Rfc822Output.writeTo, parses the bytes
 * back with MimeMessage and checks that headers, bodies and attachments come through.
 */
package com.android.emailcommon.internet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.Part;
import com.android.emailcommon.provider.EmailContent.Attachment;
import com.android.emailcommon.provider.EmailContent.Message;
import com.android.emailcommon.provider.Mailbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class Rfc822OutputTest {

    /**
     * The content is carried inline as bytes. mSize counts characters, which equals the byte count
     * for the ASCII data used here.
     */
    private static Attachment attachment(String name, String type, String contentId, String data) {
        Attachment att = new Attachment();
        att.mFileName = name;
        att.mMimeType = type;
        att.mContentId = contentId;
        att.mContentBytes = data.getBytes();
        att.mSize = data.length();
        return att;
    }

    /**
     * Takes the first header of that name, unfolds it and decodes any encoded words.
     */
    private static String header(Part part, String name) throws Exception {
        return MimeUtility.unfoldAndDecode(part.getHeader(name)[0]);
    }

    @Test
    public void storedMessageIsWrittenAndParsedBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The outbox row is saved first so that the message's mailbox key points at a stored
        // mailbox.
        Mailbox outbox = Mailbox.newSystemMailbox(1, Mailbox.TYPE_OUTBOX, "Outbox");
        outbox.save(context);
        Message m = new Message();
        m.mAccountKey = 1;
        m.mMailboxKey = outbox.mId;
        // Long and non-ASCII, so writing must both fold and encode the subject.
        m.mSubject = "Grüße aus Köln, and a subject long enough to be folded over two lines";
        m.mFrom = Address.pack(new Address[] { new Address("ann@example.com", "Ann Ström") });
        // The quoted display name contains a comma, which must not split the list into three
        // entries.
        m.mTo = Address.pack(Address.parse("\"Bob, Jr.\" <bob@example.com>, carl@example.org"));
        m.mBcc = Address.pack(new Address[] { new Address("hidden@example.com") });
        m.mText = "Hello\nworld";
        m.mHtml = "<p>Hello <img src=\"cid:img1\"></p>";
        m.mAttachments = new ArrayList<Attachment>();
        m.mAttachments.add(attachment("notes.txt", "text/plain", null, "some notes"));
        m.mAttachments.add(attachment("pic.png", "image/png", "img1", "PNG"));
        m.save(context);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Rfc822Output.writeTo(context, m.mId, out, false, true, false);
        MimeMessage parsed = new MimeMessage(new ByteArrayInputStream(out.toByteArray()));

        assertEquals(m.mSubject, header(parsed, "Subject"));
        // Comparing packed forms checks both the address and the display name after the round
        // trip.
        assertEquals(m.mFrom, Address.pack(Address.parse(header(parsed, "From"))));
        assertEquals(m.mTo, Address.pack(Address.parse(header(parsed, "To"))));
        assertEquals("Bob, Jr.", Address.unpackFirst(m.mTo).getPersonal());
        // The Bcc list is stored with the message but must not appear in the written headers.
        assertNull(parsed.getHeader("Bcc"));

        ArrayList<Part> viewables = new ArrayList<Part>();
        ArrayList<Part> attachments = new ArrayList<Part>();
        MimeUtility.collectParts(parsed, viewables, attachments);
        // Plain text comes first among the viewables, then the HTML.
        assertEquals("text/plain", viewables.get(0).getMimeType());
        assertEquals(m.mText, MimeUtilityTest.text(viewables.get(0)));
        assertEquals(m.mHtml, MimeUtilityTest.text(viewables.get(1)));
        // The inline image stays with the HTML (related part), the file comes last.
        assertEquals("img1", attachments.get(0).getContentId());
        assertEquals("PNG", MimeUtilityTest.text(attachments.get(0)));
        // The file's name is read from the name parameter of its Content-Type.
        assertEquals("notes.txt",
                MimeUtility.getHeaderParameter(attachments.get(1).getContentType(), "name"));
        assertEquals("some notes", MimeUtilityTest.text(attachments.get(1)));
    }
}
