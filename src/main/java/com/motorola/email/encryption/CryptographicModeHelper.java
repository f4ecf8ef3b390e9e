/*
 * Looks up an optional platform class once, when this class loads, and reports the device's
 * cryptographic mode by calling that class's no-argument static methods through reflection. Both
 * mode getters follow one pattern. If the class is absent, or the reflective call yields null,
 * they return 0, which the code treats as the regular mode. The reflection helper is the only code
 * that touches the loaded class, and it turns every lookup or invocation failure into a logged
 * null.
 */
package com.motorola.email.encryption;

import android.util.Log;

import com.motorola.emailcommon.utility.EmailLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CryptographicModeHelper {

    /**
     * Set only by the static initializer; null means the class could not be loaded, and every
     * reflective call is guarded by checking it first.
     */
    private static Class sCryptographicModesClass = null;

    public static final int[] FIPS_INVALID_AUTH_METHODS = {
        2,
        3,
        4
    };

    public static final String[] FIPS_INVALID_DIGESTS = {
        "md5"
    };

    public static final String[] FIPS_INVALID_CIPHERS = {
        "DES",
        "RC2 128",
        "RC2 40",
        "RC2 64"
    };

    static {
        // The lookup runs in the static block, so it happens once per class load; only
        // ClassNotFoundException is caught here.
        try {
            sCryptographicModesClass =
                    Class.forName("com.motorola.android.cryptography.CryptographicMode");
            Log.i("com.motorola.android.cryptograpy.CryptographicModes",
                  "Cryptographic modes supported!");
        } catch (ClassNotFoundException cnfe) {
            Log.i("com.motorola.android.cryptograpy.CryptographicModes",
                  "Cryptographic modes are not supported");
        }
    }

    public static boolean isCryptographicModesSupported() {
        return (sCryptographicModesClass != null);
    }

    /**
     * Asks the platform class for its mode through its static checkCryptographicMode(). For
     * example, with the class absent the result stays 0, and with the class present but the call
     * failing, the null result is also replaced by 0.
     */
    public static int checkCryptographicMode() {
        // 0 is the regular mode
        int result = 0;
        if (isCryptographicModesSupported()) {
            Integer resultObj = ((Integer) callStaticMethod("checkCryptographicMode"));
            if (resultObj == null) {
                EmailLogger.error(
                        "com.motorola.android.cryptograpy.CryptographicModes",
                        "Cannot find method getEnabledCryptographicMode, returning Regular mode as"
                                + " result");
                resultObj = 0;
            }
            result = resultObj.intValue();
        }
        return result;
    }

    /**
     * Same flow as checkCryptographicMode but calls getEnabledCryptographicMode(); a returned
     * Integer of 2, for example, is unboxed and returned as 2.
     */
    public static int getCryptographicMode() {
        // 0 is the regular mode
        int result = 0;
        if (isCryptographicModesSupported()) {
            Integer resultObj = ((Integer) callStaticMethod("getEnabledCryptographicMode"));
            if (resultObj == null) {
                EmailLogger.error(
                        "com.motorola.android.cryptograpy.CryptographicModes",
                        "Cannot find method getEnabledCryptographicMode, returning Regular mode as"
                                + " result");
                resultObj = 0;
            }
            result = resultObj.intValue();
        }
        return result;
    }

    /**
     * Requires sCryptographicModesClass to be non-null, which both callers ensure through
     * isCryptographicModesSupported(). Returns whatever the static method returns, or null after
     * logging when the method is missing, inaccessible, given bad arguments or throws.
     */
    private static Object callStaticMethod(String methodName) {
        Object ret = null;
        try {
            // getMethod finds only public methods, including inherited ones, and the empty
            // parameter list means only a no-argument overload matches.
            Method method = sCryptographicModesClass.getMethod(methodName);
            // A null receiver is how Method.invoke calls a static method; an exception thrown
            // inside the target arrives wrapped in InvocationTargetException.
            ret = method.invoke(null);
        } catch (NoSuchMethodException nsme) {
            EmailLogger.error("com.motorola.android.cryptograpy.CryptographicModes",
                    "Cannot find method: " + methodName, nsme);
        } catch (IllegalArgumentException iae) {
            EmailLogger.error("com.motorola.android.cryptograpy.CryptographicModes",
                    "Invalid argumments to method " + methodName, iae);
        }
        catch (IllegalAccessException iace) {
            EmailLogger.error("com.motorola.android.cryptograpy.CryptographicModes",
                    "Method inaccessible: " + methodName, iace);
        }
        catch (InvocationTargetException ite) {
            EmailLogger.error("com.motorola.android.cryptograpy.CryptographicModes",
                    "Cannot invoke " + methodName, ite);
        }
        return ret;
    }
}
