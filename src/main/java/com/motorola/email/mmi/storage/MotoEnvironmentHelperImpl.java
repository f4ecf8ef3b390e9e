package com.motorola.email.mmi.storage;

import com.motorola.android.storage.MotoEnvironment;

import java.io.File;

/**
 * Forwards each storage query straight to the platform MotoEnvironment class; it is only created
 * after that class has loaded, so its references resolve.
 */
class MotoEnvironmentHelperImpl extends MotoEnvironmentHelper {
    @Override
    public boolean hasMotoEnvironmentSupport() {
        return true;
    }

    @Override
    public File[] getExternalStorageDirectories() {
        return MotoEnvironment.getExternalStorageDirectories();
    }

    @Override
    public String getExternalStorageMediaType(String mountPoint) {
        return MotoEnvironment.getExternalStorageMediaType(mountPoint);
    }
}
