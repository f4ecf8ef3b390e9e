/*
 * Receives device-admin broadcasts, handling a set of vendor action strings itself and passing
 * every other action to the platform DeviceAdminReceiver. onReceive matches the action and calls
 * the matching hook. EPM result broadcasts are further split by their "policy_name" extra into
 * per-policy status hooks, each given the "result_code" extra. Every hook here has an empty body,
 * and onDisableRequested returns null, so by default no disable warning is attached to the result.
 */
package com.motorola.email.mmi.epm;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MotDeviceAdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onEnabled(Context context, Intent intent) {
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return null;
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
    }

    public void onRecoveryPasswordSave(Context context, Intent intent) {
    }

    public void onDeviceRooted(Context context, Intent intent) {
    }

    public void onBluetoothStatusChanged(Context context, int error_code) {
    }

    public void onWifiStatusChanged(Context context, int error_code) {
    }

    public void onSdcardStatusChanged(Context context, int error_code) {
    }

    public void onPop3Imap4EmailStatusChanged(Context context, int error_code) {
    }

    public void onConsumerEmailStatusChanged(Context context, int error_code) {
    }

    public void onNoFipsStatusChanged(Context context, int error_code) {
    }

    public void onInternetSharingStatusChanged(Context context, int error_code) {
    }

    public void onLocationStatusChanged(Context context, int error_code) {
    }

    public void onVPNSplitTunnelingStatusChanged(Context context, int error_code) {
    }

    public void onVPNStatusChanged(Context context, int error_code) {
    }

    public void onCACLockPolicySuccess(Context context, Intent intent) {
    }

    // Dispatches an EPM result code to the handler of the policy it belongs to
    private void onResultCodeReturn(Context context, Intent intent) {
        // Both extras default to 0 when missing. A policy_name of 0, or any value not listed
        // below, matches no case, so that broadcast is dropped without any call.
        int result_code=intent.getIntExtra("result_code", 0);
        int policy_name=intent.getIntExtra("policy_name", 0);
        // For example, policy_name 9 with result_code 2 calls onBluetoothStatusChanged(context,
        // 2).
        switch (policy_name) {
            case 1:
                onWifiStatusChanged(context, result_code);
                break;
            case 14:
                onNoFipsStatusChanged(context, result_code);
                break;
            case 7:
                onInternetSharingStatusChanged(context, result_code);
                break;
            case 11:
                onLocationStatusChanged(context, result_code);
                break;
             case 9:
                onBluetoothStatusChanged(context, result_code);
                break;
             case 3:
                onSdcardStatusChanged(context, result_code);
                break;
             case 13:
                onVPNStatusChanged(context, result_code);
                break;
                case 12:
                onVPNSplitTunnelingStatusChanged(context, result_code);
                break;
            case 8:
                onPop3Imap4EmailStatusChanged(context, result_code);
                break;
                case 10:
                onConsumerEmailStatusChanged(context, result_code);
                break;
        }
    }

    /**
     * The vendor actions are checked first. Only an action that matches none of them reaches
     * super.onReceive, so standard platform admin broadcasts still get the base class handling.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.motorola.app.action.DEVICE_ADMIN_ENABLED".equals(action)) {
            onEnabled(context, intent);
        } else if ("com.motorola.app.action.DEVICE_ADMIN_DISABLE_REQUESTED".equals(action)) {
            CharSequence res = onDisableRequested(context, intent);
            // A null warning leaves the result extras untouched. Because onDisableRequested here
            // returns null, nothing is added unless that method is overridden.
            if (res != null) {
                // Passing true creates the result bundle if none exists yet, so the warning can be
                // handed back to the sender of the broadcast.
                Bundle extras = getResultExtras(true);
                extras.putCharSequence("com.motorola.app.extra.DISABLE_WARNING", res);
            }
        } else if ("com.motorola.app.action.DEVICE_ADMIN_DISABLED".equals(action)) {
            onDisabled(context, intent);
        } else if ("com.motorola.app.action.ACTION_RECOVERY_PASSWORD_SAVE".equals(action)) {
            onRecoveryPasswordSave(context, intent);
        } else if ("com.motorola.app.action.ACTION_EPM_RESULT_RETURN".equals(action)) {
            onResultCodeReturn(context, intent);
        } else if ("com.motorola.app.action.ACTION_DEVICE_ROOTED".equals(action)) {
            onDeviceRooted(context, intent);
        } else if ("com.motorola.app.action.ACTION_CAC_LOCK_SUCCESS".equals(action))   {
            onCACLockPolicySuccess(context, intent);
        } else {
            super.onReceive(context, intent);
        }
    }
}
