/*
 * Reports EDM status through a class reached only by reflection, resolving its Context constructor
 * and its returnEdmStatus(int, Bundle) method once in the static block. Each instance builds one
 * target object, and every failure, from lookup to invocation, is logged as a warning rather than
 * thrown.
 */
package com.motorola.email.mmi.epm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * EdmErrorCode wrapper
 */
class EdmErrorCodeHelperImpl2 extends EdmErrorCodeHelper {
    public static final boolean DEPENDENCIES_OK;
    private static final Constructor<?> CONSTRUCTOR;
    private static final Method METHOD_RETURN_EDM_STATUS;

    static {
        Constructor<?> constructor = null;
        Method returnEdmStatus = null;
        // The constructor is looked up before the method, so a non-null method implies a non-null
        // constructor; that is why DEPENDENCIES_OK can test the method alone.
        try {
            Class<?> klass = Class.forName("com.motorola.motepm.EdmErrorCode");
            constructor = klass.getConstructor(Context.class);
            // getDeclaredMethod needs the exact parameter types, primitive int and Bundle, and
            // does not search superclasses.
            returnEdmStatus = klass.getDeclaredMethod("returnEdmStatus", Integer.TYPE,
                    Bundle.class);
        } catch (Throwable th) {
            Log.w("EdmErrorCodeHelperImpl2", "Initialization failed. " + th.getClass().getName()
                    + ": " + th.getMessage());
        }
        CONSTRUCTOR = constructor;
        METHOD_RETURN_EDM_STATUS = returnEdmStatus;
        DEPENDENCIES_OK = !(METHOD_RETURN_EDM_STATUS == null);
    }

    private Object mInstance;

    public EdmErrorCodeHelperImpl2(Context context) {
        try {
            // If this fails, mInstance stays null, and a later invoke on that null receiver
            // throws; returnEdmStatus catches and logs that exception.
            mInstance = CONSTRUCTOR.newInstance(context);
        } catch (Exception e) {
            Log.w("EdmErrorCodeHelperImpl2", "Constructor. " + e.getClass().getName() + ": "
                    + e.getMessage());
        }
    }

    @Override
    public void returnEdmStatus(int statusCode, Bundle errorExtras) {
        try {
            // The int argument is autoboxed for invoke and unboxed again to match the int
            // parameter.
            METHOD_RETURN_EDM_STATUS.invoke(mInstance, statusCode, errorExtras);
        } catch (Exception e) {
            Log.w("EdmErrorCodeHelperImpl2", "returnEdmStatus() " + e.getClass().getName() + ": "
                    + e.getMessage());
        }
    }
}
