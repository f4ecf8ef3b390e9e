package com.rentebex.eas.engine;

import java.net.HttpURLConnection;

public class EasResponse {
    // HttpStatus does not define a constant equal to 449
    static private final int HTTP_NEED_PROVISIONING = 449;

    public static boolean isAuthError(int result) {
        return result == HttpURLConnection.HTTP_UNAUTHORIZED || result == HttpURLConnection.HTTP_FORBIDDEN;
    }

    /**
     * A 403 passes both this check and isAuthError, so whichever check a caller makes first
     * decides how a 403 is handled.
     */
    public static boolean isProvisionError(int result) {
        // Sometimes we get the (403) error instead
        return result == HTTP_NEED_PROVISIONING || result == 403;
    }
}
