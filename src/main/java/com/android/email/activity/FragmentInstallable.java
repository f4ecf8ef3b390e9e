package com.android.email.activity;

import android.app.Fragment;

/** Implemented by activities that install and uninstall fragments.
 */
public interface FragmentInstallable {
    /** Called when a fragment is uninstalled.
     */
    public void onUninstallFragment(Fragment fragment);

    /** Called when a fragment is installed.
     */
    public void onInstallFragment(Fragment fragment);
}
