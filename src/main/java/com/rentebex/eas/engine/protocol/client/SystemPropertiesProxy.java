package com.rentebex.eas.engine.protocol.client;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Reads system properties through the hidden android.os.SystemProperties class, loaded with the
 * context's class loader.
 */
public final class SystemPropertiesProxy {
    private SystemPropertiesProxy() {
    }

    /** The property's value, or def when it is unset or cannot be read. */
    public static String get(Context context, String key, String def) {
        try {
            Class<?> sp = context.getClassLoader().loadClass("android.os.SystemProperties");
            Method get = sp.getMethod("get", String.class, String.class);
            String value = (String) get.invoke(null, key, def);
            return (value == null || value.length() == 0) ? def : value;
        } catch (Exception e) {
            return def;
        }
    }
}
