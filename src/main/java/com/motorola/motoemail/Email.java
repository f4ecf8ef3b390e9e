package com.motorola.motoemail;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Log;

import com.android.email.Controller;
import com.android.email.NotificationController;
import com.android.email.Preferences;
import com.android.email.RefreshManager;
import com.android.email.activity.MessageCompose;
import com.android.email.activity.ShortcutPicker;
import com.android.email.service.AttachmentDownloadService;
import com.android.email.service.MailService;
import com.android.email.widget.WidgetConfiguration;
import com.android.emailcommon.TempDirectory;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.motorola.email.controller.MotorolaController;
import com.motorola.email.utils.ResourceManager;
import com.motorola.emailcommon.CommonUtilities;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.utility.ConfigurationSettings;
import com.motorola.emailcommon.utility.EmailLogger;
import com.motorola.emailcommon.utility.Utility;

import java.util.List;

/**
 * Base class for application specific behaviour and support of various debug
 * options.
 */
public class Email extends Application {

    /**
     * Only the starting value. onCreateMotoEmail replaces it with the debug-logging preference,
     * and initDefaultLoggingFlags may force the engine and Exchange flags below on.
     */
    public static boolean DEBUG = BuildConfig.DEBUG; // STOPSHIP Set to false, unless there's a good reason not to
    public static boolean DEBUG_ENGINE = false; // STOPSHIP Set to false, unless there's a good reason not to
    public static boolean DEBUG_EXCHANGE = false; // STOPSHIP Set to false, unless there's a good reason not to
    // STOPSHIP Set to false, unless there's a good reason not to
    public static boolean DEBUG_EXCHANGE_FILE = false;
    // STOPSHIP Set to false, unless there's a good reason not to
    public static boolean DEBUG_EXCHANGE_VERBOSE = DEBUG_EXCHANGE_FILE;

    /**
     * Stays false until onCreateMotoEmail reads the preference, and is never read from preferences
     * in other processes.
     */
    public static boolean sDebugInhibitGraphicsAcceleration = false;

    // Default limits for number of visible messages, when loading remote folders
    public static final int VISIBLE_LIMIT_DEFAULT = 50;
    public static final int VISIBLE_LIMIT_INCREMENT = 25;

    /**
     * Set once in onCreateMotoEmail to the thread running it. It stays null before that and in
     * processes that skip that setup.
     */
    private static Thread sUiThread;
    private static String sMessageDecodeErrorString;
    private static boolean sAccountsChangedNotification = false;
    /**
     * When true, setServicesEnabledSync turns the services off without querying accounts, and
     * MessageCompose is disabled as well.
     */
    private static boolean sLowMemoryStorage = false;

    public static void setLowMemoryStorage(boolean lowMemoryStorage) {
        sLowMemoryStorage = lowMemoryStorage;
    }

    public static boolean isLowMemoryStorage() {
        return sLowMemoryStorage;
    }

    /**
     * Runs {@link #setServicesEnabledSync(Context)} on a background thread.
     */
    public static void setServicesEnabledAsync(final Context context) {
        // Runs on the parallel executor, so the caller returns before any component state has
        // changed.
        EmailAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                setServicesEnabledSync(context);
            }
        });
    }

    /**
     * Enables the services if any account exists and storage is not low, disables them otherwise.
     * Returns true if the services were enabled.
     */
    public static boolean setServicesEnabledSync(Context context) {
        boolean enabled = false;

        // Low storage wins over existing accounts: the services go off even when accounts remain,
        // and the result stays false.
        if (isLowMemoryStorage()) {
            setServicesEnabled(context, false);
        } else {
            Cursor c = null;
            try {
                c = context.getContentResolver().query(Account.CONTENT_URI,
                        Account.ID_PROJECTION, null, null, null);
                // Any one account row is enough to enable the services. Zero rows disables them.
                enabled = (c.getCount() > 0);
                setServicesEnabled(context, enabled);
            } finally {
                // c is still null if the query throws, so only a cursor that was actually opened
                // gets closed.
                if (c != null) {
                    c.close();
                }
            }
        }
        return enabled;
    }

    /**
     * Disables the services of the application.
     * @param context
     */
    public static void disableServices(Context context) {
        setServicesEnabled(context, false);
    }

    private static void setServicesEnabled(Context context, boolean enabled) {
        PackageManager pm = context.getPackageManager();
        ResourceManager loader = ResourceManager.getInstance(context);
        // Checked before the disable below, so that actionReschedule reaches MailService while it
        // is still enabled. It is skipped if the service was already off.
        if (!enabled && pm.getComponentEnabledSetting(
                new ComponentName(context, MailService.class))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            // Reschedule syncs before MailService gets disabled
            MailService.actionReschedule(context);
        }

        // Follows the low-storage flag, not enabled. Compose therefore stays available with no
        // accounts as long as storage is fine.
        pm.setComponentEnabledSetting(
                    new ComponentName(context, MessageCompose.class),
                    Email.isLowMemoryStorage() ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED :
                                                 PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);

        // Depends only on the resource setting, independent of accounts and storage.
        pm.setComponentEnabledSetting(
                    new ComponentName(context, ShortcutPicker.class),
                    loader.isNativeShortcutEnabled() ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                                                 PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                 PackageManager.DONT_KILL_APP);

        // DONT_KILL_APP keeps the running process alive while these component states change.
        pm.setComponentEnabledSetting(
                new ComponentName(context, MailService.class),
                enabled
                        ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        pm.setComponentEnabledSetting(
                new ComponentName(context, AttachmentDownloadService.class),
                enabled
                        ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        // Re-read after the set above, so the reschedule runs only if the enable actually took
        // effect.
        if (enabled && pm.getComponentEnabledSetting(
                new ComponentName(context, MailService.class))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            // Services are enabled, reschedule the syncs
            MailService.actionReschedule(context);
        }

        // Widgets are always enabled
        pm.setComponentEnabledSetting(
                new ComponentName(context, WidgetConfiguration.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        // Start or stop external services
        startOrStopService(enabled, context, new Intent(context, AttachmentDownloadService.class));

        // Start/stop all of the account observers
        NotificationController.getInstance(context).watchForMessages(enabled);
    }

    // Starts or stops the given service
    private static void startOrStopService(boolean enable, Context context, Intent svc) {
        if (enable) {
            context.startService(svc);
        } else {
            context.stopService(svc);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The process lookup runs off the calling thread. All setup happens in onSuccess, so it is
        // not finished when onCreate returns.
        new EmailAsyncTask<Void, Void, Boolean>(null) {
            @Override
            protected Boolean doInBackground(Void... unused) {
                return isMotoEmailProcess();
            }

            @Override
            protected void onSuccess(Boolean isMotoEmailProcess) {
                // Only the process named after the package gets the full setup. Any other process
                // only logs.
                if (isMotoEmailProcess) {
                    onCreateMotoEmail();
                } else {
                    onCreateRentebex();
                }
            }
        }.executeParallel();
    }

    /**
     * Returns true if the current process has the same name as the application package
     * or is not found, false otherwise.
     */
    private boolean isMotoEmailProcess() {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo rpi : procs) {
            if (rpi.pid == pid) {
                return rpi.processName.equals(this.getPackageName());
            }
        }

        // A pid missing from the list is treated as the main process, so the full setup still runs
        // instead of being skipped.
        Log.e("Email", "MotoEmail process not found in ActivityManager");
        return true;
    }

    private void onCreateMotoEmail() {
        log("onCreateMotoEmail");

        // Set first so that the async work started below runs on the shared pool.
        EmailAsyncTask.setParalelExecutor(CommonUtilities.THREAD_POOL_EXECUTOR);

        // Recorded for warnIfUiThread.
        sUiThread = Thread.currentThread();

        Preferences prefs = Preferences.getPreferences(this);
        // Overrides the build default. The engine and Exchange flags are handled in
        // initDefaultLoggingFlags.
        DEBUG = prefs.getEnableDebugLogging();
        sDebugInhibitGraphicsAcceleration = prefs.getInhibitGraphicsAcceleration();
        enableStrictMode(prefs.getEnableStrictMode());
        TempDirectory.setTempDirectory(this);

        // Loading of external policies
        loadPoliciesAsync(this);

        // Called only to create the instance; the returned value is discarded.
        RefreshManager.getInstance(this);

        // Initialize visible limits
        Controller.getInstance(this).resetVisibleLimits();

        // Must run before the services are enabled, so the Controller already has the logging bits
        // when they start.
        initDefaultLoggingFlags();

        // Cache error string.
        sMessageDecodeErrorString = getString(R.string.message_decode_error);

        // Enable services asynchronously
        setServicesEnabledAsync(this);

        // Resuming queued commands, if any
        MotorolaController.getInstance(getApplicationContext()).flushCommands(false);
     }

    private void onCreateRentebex() {
        log("onCreateRentebex");
    }

    void initDefaultLoggingFlags() {
        Preferences prefs = Preferences.getPreferences(this);
        // Development logging forces the engine and Exchange preferences on and stores them.
        // Otherwise the stored preferences are left as they are.
        if (EmailLogger.getDevelopmentLogEnableFlag()) {
            // Development logging enables all flags
            prefs.setEnableEngineLogging(true);
            EmailLogger.setEnableDevLogging(true);
            DEBUG_ENGINE = true;
            prefs.setEnableExchangeLogging(true);
            DEBUG_EXCHANGE = true;
            prefs.setEnableExchangeParserLogging(true);
            DEBUG_EXCHANGE_VERBOSE = true;
        }
        // Runs in both cases, so the Controller always receives the current preference bits.
        updateLoggingFlags(this);
    }

    public static void loadPoliciesAsync(final Context context) {
        EmailAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                ResourceManager resourcesApp = ResourceManager.getInstance(context);

                // With no resources, the configuration settings keep whatever they already held,
                // and only a debug log records it.
                if (resourcesApp != null) {
                    ConfigurationSettings configSettings = ConfigurationSettings.getInstance(context);
                    configSettings.setChinaFeaturesEnable(resourcesApp.getChinaFeaturesEnable());
                } else if (DEBUG) {
                    log("External policies not loaded to Email application");
                }
            }
        });
    }

    /**
     * Passes the logging flags from the preferences to the Controller.
     */
    public static void updateLoggingFlags(Context context) {
        Preferences prefs = Preferences.getPreferences(context);
        // Bit layout: 1 debug, 2 Exchange parser, 4 Exchange file, 8 strict mode, 16 engine, 32
        // Exchange. Debug plus engine gives 1|16 = 17, and all six give 63. The receiver must
        // decode the same positions.
        int flags = (prefs.getEnableDebugLogging() ? 1 : 0) |
                (prefs.getEnableExchangeParserLogging() ? 2 : 0) |
                (prefs.getEnableExchangeFileLogging() ? 4 : 0) |
                (prefs.getEnableStrictMode() ? 8 : 0) |
                (prefs.getEnableEngineLogging() ? 16 : 0) |
                (prefs.getEnableExchangeLogging() ? 32 : 0);
        Controller.getInstance(context).serviceLogging(flags);
    }

    public static void log(String text) {
        Log.d("Email", text);
    }

    /**
     * Sets accounts changed flag
     * @param setFlag - value to be set to accounts changed flag
     */
    public static synchronized void setNotifyUiAccountsChanged(boolean setFlag) {
        // Synchronized together with the getter, so a value set on one thread is seen by readers
        // on other threads.
        sAccountsChangedNotification = setFlag;
    }

    /**
     * @return current value of accounts changed flag
     */
    public static synchronized boolean getNotifyUiAccountsChanged() {
        return sAccountsChangedNotification;
    }

    /**
     * If we're still on the UI thread, log a warning with a stack trace.
     */
    public static void warnIfUiThread() {
        // Compares identity with the recorded thread. While sUiThread is null this never warns.
        if (Thread.currentThread() == sUiThread) {
            Log.w("Email", "Method called on the UI thread",
                    new Exception("STACK TRACE"));
        }
    }

    /**
     * Return the cached decoding error string; Returns "" before onCreate().
     */
    public static String getMessageDecodeErrorString() {
        // Callers can rely on a non-null result.
        return sMessageDecodeErrorString != null ? sMessageDecodeErrorString : "";
    }

    public static void enableStrictMode(boolean enabled) {
        Utility.enableStrictMode(enabled);
    }
}
