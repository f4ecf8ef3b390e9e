/*
 * Checks that the URI FormatSmiley builds for smiley 0 is served through the content resolver as a
 * PNG whose bytes equal the ic_list_happy drawable.
 */
package com.android.email.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import com.motorola.email.view.richtext.format.FormatSmiley;
import com.motorola.motoemail.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttachmentProviderTest {
    @Test
    public void smileyUriOpensItsDrawable() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse(new FormatSmiley(c, 0).getUri(c));
        // getType and openInputStream both go to the provider registered for the URI's authority.
        assertEquals("image/png", c.getContentResolver().getType(uri));
        assertArrayEquals(c.getResources().openRawResource(R.drawable.ic_list_happy).readAllBytes(),
                c.getContentResolver().openInputStream(uri).readAllBytes());
    }
}
