package com.motorola.email.mmi.storage;

import java.io.File;

/**
 * Stub used when the platform storage class is absent; it reports no support and returns null for
 * both lookups, so callers must handle null.
 */
class MotoEnvironmentHelperDummy extends MotoEnvironmentHelper {
    @Override
    public boolean hasMotoEnvironmentSupport() {
        return false;
    }

    @Override
    public File[] getExternalStorageDirectories() {
        return null;
    }

    @Override
    public String getExternalStorageMediaType(String mountPoint) {
        return null;
    }
}
