/*
 * Feeds raw IMAP server text to ImapResponseParser through a byte stream and checks the tree it
 * builds. The checks cover element indexes, keyed lookups, literals, NIL, escaped quoted strings,
 * response codes, continuation and tagged status lines, and a stream that ends inside a list.
 */
package com.android.email.mail.store.imap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ImapResponseParserTest {
    /**
     * getBytes uses the platform charset; every input here is ASCII.
     */
    private static ImapResponseParser parser(String s) {
        return new ImapResponseParser(new ByteArrayInputStream(s.getBytes()));
    }

    @Test
    public void fetchWithLiteralSectionAndNil() throws Exception {
        // {12} announces a 12-byte literal. "Subject: x" plus CRLF is exactly 12 bytes, so the
        // parser resumes at " ENVELOPE".
        ImapResponse r = parser("* 3 FETCH (UID 7 FLAGS (\\Seen vSent) BODY[HEADER] {12}\r\n"
                + "Subject: x\r\n ENVELOPE (NIL \"a \\\"b\\\"\"))\r\n").readResponse();
        // Elements count from the message number: 0 is "3", 1 is FETCH and 2 is the parenthesized
        // list.
        assertTrue(r.isDataResponse(1, "FETCH"));
        ImapList fetch = r.getListOrEmpty(2);
        assertEquals("7", fetch.getKeyedStringOrEmpty("UID").getString());
        assertTrue(fetch.getKeyedListOrEmpty("FLAGS").is(1, "vSent"));
        assertEquals("Subject: x\r\n", fetch.getKeyedStringOrEmpty("BODY[HEADER]").getString());
        ImapList envelope = fetch.getKeyedListOrEmpty("ENVELOPE");
        // NIL is read as an empty string.
        assertTrue(envelope.getStringOrEmpty(0).isEmpty());
        // The backslash escapes inside the quoted string are removed.
        assertEquals("a \"b\"", envelope.getStringOrEmpty(1).getString());
    }

    @Test
    public void statusResponsesAndContinuation() throws Exception {
        ImapResponseParser p = parser("* OK [HIGHESTMODSEQ 715] Highest\r\n+ idling\r\n"
                + "12 NO [AUTHENTICATIONFAILED] bad login\r\n* VANISHED (EARLIER) 3:5,9\r\n");
        ImapResponse ok = p.readResponse();
        assertTrue(ok.getResponseCodeOrEmpty().is("HIGHESTMODSEQ"));
        // Element 1 is the bracketed code as a list; its item 1 is the value.
        assertEquals("715", ok.getListOrEmpty(1).getStringOrEmpty(1).getString());
        assertTrue(p.readResponse().isContinuationRequest());
        ImapResponse no = p.readResponse();
        assertTrue(no.isTagged() && no.isNo());
        assertEquals("bad login", no.getStatusResponseTextOrEmpty().getString());
        ImapResponse vanished = p.readResponse();
        assertTrue(vanished.getListOrEmpty(1).contains("EARLIER"));
        // The set "3:5,9" expands into each number it names: 3, 4, 5 and 9.
        assertArrayEquals(new String[] {"3", "4", "5", "9"},
                ImapUtility.getImapSequenceValues(vanished.getStringOrEmpty(2).getString()));
    }

    /**
     * The timeout fails the test if the read blocks. The lists never close before the data runs
     * out, so readResponse must throw IOException.
     */
    @Test(timeout = 10000, expected = IOException.class)
    public void connectionClosedInsideAListEndsTheRead() throws Exception {
        parser("* 3 FETCH (UID 7 FLAGS (\\Seen").readResponse();
    }
}
