/*
 * Checks that the sync-all and profile parsers flag error replies per response: an error reply
 * sets mIsError, a clean reply parsed afterwards does not, and a profile cut off inside an element
 * counts as an error.
 */
package com.motorola.hux.sncclient.protocol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncAllParserTest {

    @Test
    public void failedSyncDoesNotMarkTheNextOne() {
        SncResponse failed = new SyncAllParser().parseXmlResponse(
                "<error><code>80104</code><message>down</message></error>").get(0);
        assertTrue(failed.mIsError);
        // A fresh parser parses the clean reply, so this passes only if no error flag carries over
        // through state the two instances share.
        assertFalse(new SyncAllParser().parseXmlResponse("<sncSyncAll/>").get(0).mIsError);
    }

    @Test
    public void truncatedProfileIsAnError() {
        assertTrue(new GetProfileParser().parseXmlResponse(
                "<sncProfile><firstName>Ann</firstName><sncExchangeInfo order='0'>").get(0).mIsError);
    }
}
