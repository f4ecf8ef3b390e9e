package com.motorola.os;

import android.os.SystemProperties;

/**
 * Stand-in for the device platform's system properties reader (not available off the device): reads
 * the system properties.
 */
public class MotoSystemProperties {
    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }
}
