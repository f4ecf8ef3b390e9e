package com.android.email.mail.store;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, manifest = Config.NONE)
public class CramMD5Test {
    /** The exchange of RFC 2195: the digest is written in lower-case hex after the user name. */
    @Test
    public void responseOfRfc2195Example() throws Exception {
        assertEquals("dGltIGI5MTNhNjAyYzdlZGE3YTQ5NWI0ZTZlNzMzNGQzODkw",
                CramMD5.getAuthResponse("PDE4OTYuNjk3MTcwOTUyQHBvc3RvZmZpY2UucmVzdG9uLm1jaS5uZXQ+",
                        "tim", "tanstaaftanstaaf"));
    }
}
