package com.motorola.email.mmi.storage;

import java.io.File;

/**
 * Lazily picks one process-wide helper: the delegating implementation when the platform
 * MotoEnvironment class loads, else a stub reporting no support, so callers check
 * hasMotoEnvironmentSupport before trusting the storage results.
 */
public abstract class MotoEnvironmentHelper {
    private static MotoEnvironmentHelper sInstance;

    public static MotoEnvironmentHelper getInstance() {
        if (sInstance != null) {
            return sInstance;
        }

        try {
            Class.forName("com.motorola.android.storage.MotoEnvironment");
            sInstance = new MotoEnvironmentHelperImpl();
        } catch (Throwable t) {
            // Reached when the class lookup throws, including linkage errors, which is why
            // Throwable is caught.
            sInstance = new MotoEnvironmentHelperDummy();
        }

        return sInstance;
    }

    public abstract boolean hasMotoEnvironmentSupport();

    public abstract File[] getExternalStorageDirectories();

    public abstract String getExternalStorageMediaType(String mountPoint);
}
