/*
 * Tests the mmi helpers twice: loaded normally, where the platform classes they wrap are present,
 * and reloaded through without(), a class loader that hides chosen packages so each helper must
 * choose its other implementation. Objects from that loader belong to classes the test cannot
 * name, so they are driven by reflection through call() and told apart by simple class name
 * through kind(). Log output is read back through Robolectric's ShadowLog with lastLog().
 */
package com.motorola.email.mmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.motorola.email.mmi.checkin.CheckinLogger;
import com.motorola.email.mmi.encryption.EncryptionHelper;
import com.motorola.email.mmi.epm.EPMResultHelper;
import com.motorola.email.mmi.epm.EdmErrorCodeHelper;
import com.motorola.email.mmi.epm.MotDPMHelper;
import com.motorola.email.mmi.epm.MotDPMHelperImpl2;
import com.motorola.email.mmi.epm.MotDeviceAdminReceiver;
import com.motorola.email.mmi.os.MotoSystemProperties;
import com.motorola.email.mmi.storage.MotoEnvironmentHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

/** Each helper takes the platform class when present (the stand-ins) and its fallback when not. */
@RunWith(RobolectricTestRunner.class)
public class MmiHelpersTest {
    /**
     * Application context of the Robolectric environment, shared by every test and passed to each
     * helper's factory.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** The mmi class loaded afresh by a loader that lacks the classes named by the prefixes. */
    private Class<?> without(String mmiClass, String... hidden) throws Exception {
        // The test's own loader stays the parent, so library and Android classes resolve as usual
        // and class bytes are read from it.
        ClassLoader parent = getClass().getClassLoader();
        return new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Hidden names fail first, even inside the mmi package, so a helper's lookup ends
                // in ClassNotFoundException as if the class were absent.
                for (String h : hidden) {
                    if (name.startsWith(h)) throw new ClassNotFoundException(name);
                }
                // Only mmi classes are defined anew; if they were delegated, the parent would link
                // them against classes it can still see and nothing would be hidden.
                if (!name.startsWith("com.motorola.email.mmi.")) return super.loadClass(name, resolve);
                synchronized (getClassLoadingLock(name)) {
                    // The lock and this check keep a class from being defined twice by this
                    // loader, which defineClass rejects with a LinkageError.
                    Class<?> c = findLoadedClass(name);
                    if (c != null) return c;
                    // A missing resource gives a null stream whose read throws; that failure, like
                    // any other here, becomes ClassNotFoundException with the cause kept.
                    try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] b = in.readAllBytes();
                        return defineClass(name, b, 0, b.length);
                    } catch (Exception e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        }.loadClass("com.motorola.email.mmi." + mmiClass);
    }

    /** Calls a public method by name and arity (where an int overload exists, the other one). */
    private static Object call(Object target, String name, Object... args) throws Exception {
        // A Class target means a static call, invoked below with a null receiver; anything else is
        // an instance call on its runtime class.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : c.getMethods()) {
            // The first public method with this name and argument count is taken, skipping any
            // whose last parameter is int, so addField("a", "1") reaches the String overload
            // rather than addField(String, int).
            if (m.getName().equals(name) && m.getParameterCount() == args.length
                    && (args.length == 0 || m.getParameterTypes()[args.length - 1] != int.class)) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Returns only the newest message under the tag, or null when there is none, so each assertion
     * checks the call just made.
     */
    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    /**
     * Classes from the other loader differ from any the test can reference, so they are compared
     * by simple name.
     */
    private static String kind(Object o) {
        return o.getClass().getSimpleName();
    }

    @Test
    public void checkinEventsLogged() throws Exception {
        // With the int overload, fields follow ID and ver in the order they were added.
        CheckinLogger event = CheckinLogger.newInstance(mContext, "Undo");
        event.addField("delete", 2);
        event.log();
        assertEquals("[ID=Undo;ver=0.1;delete=2]", lastLog("MOT_MSG_STATS_L4"));

        // With only the wrapper class hidden, the logger still writes the same format, and its
        // fields appear in the order they were added; hiding the whole wrapper package instead
        // yields CheckinLoggerStub.
        Object legacy = call(without("checkin.CheckinLogger",
                "com.motorola.checkinwrapper.CheckinEventWrapper"), "newInstance", mContext, "Undo");
        call(legacy, "addField", "a", "1");
        call(legacy, "addField", "b", "2");
        call(legacy, "log");
        assertEquals("[ID=Undo;ver=0.1;a=1;b=2]", lastLog("MOT_MSG_STATS_L4"));
        assertEquals("CheckinLoggerStub", kind(call(without("checkin.CheckinLogger",
                "com.motorola.checkinwrapper."), "newInstance", mContext, "Undo")));
    }

    @Test
    public void storageVolumesAndProperties() throws Exception {
        File primary = Environment.getExternalStorageDirectory();
        // With the primary volume marked removable, it is the only directory listed, and its media
        // type is SDCARD.
        ShadowEnvironment.setExternalStorageRemovable(primary, true);
        MotoEnvironmentHelper env = MotoEnvironmentHelper.getInstance();
        assertArrayEquals(new File[] {primary}, env.getExternalStorageDirectories());
        assertEquals("SDCARD", env.getExternalStorageMediaType(primary.getPath()));
        // Without the storage package, the directory list comes back null, not empty.
        Object dummy = call(without("storage.MotoEnvironmentHelper",
                "com.motorola.android.storage."), "getInstance");
        assertNull(call(dummy, "getExternalStorageDirectories"));

        // The override is read back normally; with the os package hidden, the default passed in is
        // returned instead.
        ShadowSystemProperties.override("motorola.decode.charset", "EUC-KR");
        assertEquals("EUC-KR", MotoSystemProperties.get("motorola.decode.charset", "UTF-8"));
        assertEquals("UTF-8", call(without("os.MotoSystemProperties", "com.motorola.os."), "get",
                "motorola.decode.charset", "UTF-8"));
    }

    @Test
    public void encryptionStreams() throws Exception {
        EncryptionHelper enc = EncryptionHelper.getInstance(mContext);
        assertTrue(enc.isEncryptionEnabled());
        File f = new File(mContext.getCacheDir(), "enc");
        try (OutputStream os = enc.getEncryptedOutputStream(new FileOutputStream(f))) {
            os.write("secret".getBytes());
        }
        // ISO-8859-1 maps each byte to one char, so any content decodes and the search runs byte
        // for byte.
        assertFalse(new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").contains("secret"));
        try (InputStream is = enc.getEncryptedInputStream(new FileInputStream(f))) {
            assertEquals("secret", new String(is.readAllBytes()));
        }

        // Without the encryption package, encryption is off and the given stream is returned as
        // the same object.
        Object plain = call(without("encryption.EncryptionHelper",
                "com.motorola.android.encryption."), "getInstance", mContext);
        assertFalse((Boolean) call(plain, "isEncryptionEnabled"));
        try (FileOutputStream os = new FileOutputStream(f)) {
            assertSame(os, call(plain, "getEncryptedOutputStream", os));
        }
    }

    @Test
    public void devicePolicyCalls() throws Exception {
        ComponentName admin = new ComponentName(mContext, MotDeviceAdminReceiver.class);
        MotDPMHelper dpm = MotDPMHelper.getInstance(mContext);
        assertEquals("MotDPMHelperImpl", kind(dpm));
        // POP/IMAP (8) is left to the app by this platform; policy 3 goes to the platform
        dpm.setAllowPolicies(admin, 8, false);
        dpm.setAllowPolicies(admin, 3, false);
        // Both read back as disallowed through the helper, yet the platform manager still allows
        // 8, so that setting is kept by the app alone.
        assertFalse(dpm.isPolicyAllowed(admin, 8));
        assertFalse(dpm.isPolicyAllowed(admin, 3));
        assertTrue(new com.motorola.app.epm.MotDevicePolicyManagerExt(mContext)
                .isPolicyAllowed(admin, 8));
        // both outlive the test (the app's policy store, the platform's settings): allowed again
        dpm.setAllowPolicies(admin, 8, true);
        dpm.setAllowPolicies(admin, 3, true);
        // Each helper logs its code with the arguments it was given; a null argument shows as
        // "null".
        EdmErrorCodeHelper.newInstance(mContext).returnEdmStatus(5, null);
        assertEquals("status 5 null", lastLog("EdmErrorCode"));
        EPMResultHelper.newInstance(mContext, new Intent("req")).reportResultCode(0, null);
        assertEquals("req result 0 null", lastLog("ReportResultToEPM"));

        // Each factory yields its Dummy class once the package it needs is hidden; for
        // EdmErrorCodeHelper only names beginning with EdmErrorCode are hidden.
        assertEquals("MotDPMHelperDummy", kind(call(without("epm.MotDPMHelper",
                "com.motorola.app.epm."), "getInstance", mContext)));
        assertEquals("EdmErrorCodeHelperDummy", kind(call(without("epm.EdmErrorCodeHelper",
                "com.motorola.app.epm.EdmErrorCode"), "newInstance", mContext)));
        assertEquals("EPMResultHelperDummy", kind(call(without("epm.EPMResultHelper",
                "com.motorola.app.epm."), "newInstance", mContext, null)));
    }

    @Test
    public void wipeWithoutEpmFallsBackToPlatform() {
        // no EPM class here: the reflective wipe fails and the platform wipe must run instead
        long before = Shadows.shadowOf(mContext.getSystemService(DevicePolicyManager.class))
                .getWipeCalledTimes();
        // The count taken before makes the check independent of wipes in other tests; exactly one
        // platform wipe must follow.
        new MotDPMHelperImpl2(mContext).wipeData(true, true);
        assertEquals(before + 1, Shadows.shadowOf(
                mContext.getSystemService(DevicePolicyManager.class)).getWipeCalledTimes());
    }
}
