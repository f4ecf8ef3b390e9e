/*
 * Reads a system property through the platform MotoSystemProperties class when that class can be
 * loaded, and otherwise returns the caller's default.
 */
package com.motorola.email.mmi.os;

public class MotoSystemProperties {
    static final boolean DEPENDENCIES_OK;
    static {
        boolean dependencies = false;
        try {
            Class.forName("com.motorola.os.MotoSystemProperties");
            dependencies = true;
        } catch (Throwable t) {
            dependencies = false;
        }
        DEPENDENCIES_OK = dependencies;
    }

    public static String get(String prop, String def) {
        // Returning early keeps the missing platform class from ever being touched.
        if (DEPENDENCIES_OK == false) return def;
        return com.motorola.os.MotoSystemProperties.get(prop, def);
    }
}
