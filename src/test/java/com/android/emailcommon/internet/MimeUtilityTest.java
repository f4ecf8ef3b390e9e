/*
 * Checks MimeUtility's header encoding, folding, decoding and parameter helpers, and how it splits
 * a parsed multipart message into viewable parts and attachments. The text helper reads a part's
 * body as UTF-8 and is shared with Rfc822OutputTest.
 */
package com.android.emailcommon.internet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.emailcommon.mail.Part;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class MimeUtilityTest {

    /**
     * Reads the whole body stream, closes it through try-with-resources and decodes the bytes as
     * UTF-8; the part must have a body.
     */
    static String text(Part part) throws Exception {
        try (InputStream in = part.getBody().getInputStream()) {
            return new String(IOUtils.toByteArray(in), "UTF-8");
        }
    }

    @Test
    public void headerWordsAndParametersFollowTheMimeRules() {
        String value = "Überweisung für die Ölheizung der Übernachtung, Größe und Gewicht, 2 × 3";
        // The 9 counts against the first line only: lines that do not start with a space must fit
        // in 67 characters, while continuation lines may use all 76.
        String folded = MimeUtility.foldAndEncode2(value, 9);
        for (String line : folded.split("\r\n")) {
            assertEquals(true, line.length() <= 76 - (line.startsWith(" ") ? 0 : 9));
        }
        assertEquals(value, MimeUtility.unfoldAndDecode(folded));
        // Space between encoded words is dropped, Q words take '_' for space,
        // an unknown charset is left as it came.
        assertEquals("ab c", MimeUtility.decode("=?UTF-8?B?YQ==?= \r\n =?ISO-8859-1?Q?b_c?="));
        assertEquals("x =?nope?Q?y?=", MimeUtility.decode("x =?nope?Q?y?="));
        String type = "attachment;\r\n filename=\"a;b \\\"c\\\".txt\"; size=12";
        // A null name returns the value before the first semicolon.
        assertEquals("attachment", MimeUtility.getHeaderParameter(type, null));
        // Names match without regard to case. The quoted value keeps its semicolon, loses its
        // escapes and is read across the fold.
        assertEquals("a;b \"c\".txt", MimeUtility.getHeaderParameter(type, "FILENAME"));
        assertEquals("12", MimeUtility.getHeaderParameter(type, "size"));
        // A parameter that is absent gives null.
        assertNull(MimeUtility.getHeaderParameter(type, "name"));
        // Types match without regard to case, and * stands for any subtype; the '+' cannot be
        // skipped, so the second match fails.
        assertEquals(true, MimeUtility.mimeTypeMatches("image/SVG+xml", "image/*"));
        assertEquals(false, MimeUtility.mimeTypeMatches("image/svg+xml", "image/svgxml"));
    }

    @Test
    public void nestedMultipartWithQuotedPrintableIsParsed() throws Exception {
        // The inner boundary contains a space, so it is quoted. The preamble and epilogue lie
        // outside every part, and "=" before CRLF is a quoted-printable soft break.
        String raw = "Content-Type: multipart/mixed; boundary=outer\r\n\r\n"
                + "preamble\r\n--outer\r\n"
                + "Content-Type: multipart/alternative; boundary=\"in ner\"\r\n\r\n"
                + "--in ner\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\n"
                + "caf=C3=A9 soft=\r\nbreak\r\n--in ner--\r\n"
                + "--outer\r\nContent-Type: application/pdf; name=x.pdf\r\n\r\nPDF\r\n"
                + "--outer--\r\nepilogue\r\n";
        MimeMessage parsed = new MimeMessage(new ByteArrayInputStream(raw.getBytes()));
        ArrayList<Part> viewables = new ArrayList<Part>();
        ArrayList<Part> attachments = new ArrayList<Part>();
        MimeUtility.collectParts(parsed, viewables, attachments);
        // The quoted-printable body is decoded and the soft break joins "soft" and "break" into
        // one word.
        assertEquals("café softbreak", text(viewables.get(0)));
        assertEquals("PDF", text(attachments.get(0)));
        // The alternative's single text part counts as viewable, so the PDF is the only
        // attachment.
        assertEquals(1, attachments.size());
    }
}
