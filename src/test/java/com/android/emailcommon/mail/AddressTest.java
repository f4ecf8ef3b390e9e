/*
 * Checks Address parsing, validation and the packed form used in storage, plus the mapping of
 * engine status codes to MessagingException types.
 */
package com.android.emailcommon.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressTest {

    @Test
    public void invalidEntriesAreDroppedOrRejected() {
        // Entries with no '@', an empty local part or an empty domain are dropped, so only the
        // named entry is kept.
        Address[] parsed = Address.parse("nobody, \"Ann\" <ann@example.com>, @example.com, x@");
        assertEquals(1, parsed.length);
        assertEquals("ann@example.com", parsed[0].getAddress());
        assertEquals("Ann", parsed[0].getPersonal());
        assertFalse(Address.isAllValid("ann@example.com, nobody"));
        // An empty string is not a valid list.
        assertFalse(Address.isAllValid(""));
        // An apostrophe in the local part and a domain without a dot are both accepted.
        assertTrue(Address.isAllValid("o'brien@localhost, Bob <bob@example.org>"));
        // An empty array packs to null; null unpacks to null; parsing null gives an empty array.
        assertNull(Address.pack(new Address[0]));
        assertNull(Address.unpackFirst(null));
        assertEquals(0, Address.parse(null).length);
    }

    @Test
    public void packedAndPlainListsUnpack() {
        Address[] list = { new Address("a@example.com", "A \"Q\" Z"), new Address("b@example.com") };
        // The pack and unpack round trip keeps the quotes inside the personal name.
        Address[] back = Address.unpack(Address.pack(list));
        assertEquals("A \"Q\" Z", back[0].getPersonal());
        assertEquals("b@example.com", back[1].toFriendly());
        // In header form the display name is quoted and its inner quotes escaped.
        assertEquals("\"A \\\"Q\\\" Z\" <a@example.com>, b@example.com",
                Address.packedToHeader(Address.pack(list)));
        // A column holding a plain RFC 822 list is read as well.
        assertEquals("c@example.com", Address.unpack("C <c@example.com>, d@example.com")[0].getAddress());
    }

    @Test
    public void engineStatusesMapToExceptionTypes() {
        assertEquals(MessagingException.AUTHENTICATION_FAILED,
                MessagingException.convertRentebexToNativeCode(401));
        // -2 maps to IOERROR; 403 has no mapping and gives 0.
        assertEquals(MessagingException.IOERROR, MessagingException.convertRentebexToNativeCode(-2));
        assertEquals(0, MessagingException.convertRentebexToNativeCode(403));
        assertEquals(MessagingException.SECURITY_POLICIES_REQUIRED,
                MessagingException.createRentebexStatusCode(449, 3).getExceptionType());
    }
}
