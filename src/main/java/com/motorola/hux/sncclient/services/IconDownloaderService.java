package com.motorola.hux.sncclient.services;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.util.Log;

import com.android.common.R;
import com.motorola.hux.sncclient.protocol.MasterEndpoint;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Intent Service for downloading and storing small ,medium and large icons. 
 */
public class IconDownloaderService extends SncBasicIntentService {

    private static final String TAG = "IconDownloaderService";

    private static final boolean DEBUG = true;

    private PowerManager.WakeLock mWakeLock;

    private Context mContext;

    public IconDownloaderService() {
        super("IconDownloaderService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The lock must exist before any intent is handled, because acquireWakeLock does nothing
        // while it is null.
        createWakeLock();
        mContext = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseWakeLock();
    }

    @Override
    protected void finalize() throws Throwable {
        // releaseWakeLock checks isHeld, so calling it here after onDestroy has already released
        // the lock is harmless.
        releaseWakeLock();
        super.finalize();
    }

    /**
     * Entry point of this Intent Service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The base class loads the database here, so this call must stay ahead of the first query
        // on mAdapter.
        super.onHandleIntent(intent);
        if (intent != null) {
            // A partial wake lock keeps the CPU running while the downloads proceed with the
            // screen off.
            acquireWakeLock();
            // If the extra is missing this is null, and refreshProviderIcons then does nothing.
            ArrayList<MasterEndpoint> providerList = intent
                    .getParcelableArrayListExtra("providers_list");
            refreshProviderIcons(providerList);
            releaseWakeLock();
        }
    }

    /**
     * This method is responsible for downloading and storing icons. If the Icons uris provided by
     * the provider list are different than the ones in the DB, this method grabs new
     * Icons corresponding to those Uris and stores them.
     * 
     * @param providerList: The List of provider objects. Each object in the
     *        List corresponds to a provider
     */
    private void refreshProviderIcons(ArrayList<MasterEndpoint> providerList) {
        if (providerList != null) {
            long providerId;
            boolean status = false;
            for (final MasterEndpoint provider : providerList) {
                // One cursor per provider, closed at the end of each pass whether or not a row was
                // found.
                Cursor c = mAdapter.getMasterEndpointDetails(provider.mProviderId);
                // A provider with no row in the database is skipped, so icons are only refreshed
                // for providers already stored.
                if (c.moveToFirst()) {
                    // A null URI leaves the stored icon alone. A null stored URI never equals a
                    // new one, so the first icon is always fetched.
                    if (provider.mSmallIconUri != null
                            && !provider.mSmallIconUri.equals(c.getString(c
                                    .getColumnIndex("small_icon_uri")))) {
                        // Download Icon only when the icon uri is different than the existing one
                        // stored in DB
                        providerId = c.getLong(c.getColumnIndex("provider_id"));
                        // The file name comes from the stored provider_id, so provider_id 42 gives
                        // "42_small.png". A later download overwrites the same file.
                        String smallIconName = String.valueOf(providerId) + "_small.png";
                        status = grabIconAndStore(provider.mSmallIconUri, smallIconName,
                                R.drawable.hux_default_small);
                        // The URI is saved only after the file is written, so a failed download
                        // keeps the old URI and is tried again on the next intent.
                        if (status) {
                        mAdapter.updateProviderIconUri(provider.mProviderId,
                                "small_icon_uri", provider.mSmallIconUri);
                            Log.i(TAG, "Small icon updated for " + provider.mProvider
                                    + " SmallIconUri : " + provider.mSmallIconUri);
                        }
                    }
                    if (provider.mMediumIconUri != null
                            && !provider.mMediumIconUri.equals(c.getString(c
                                    .getColumnIndex("medium_icon_uri")))) {
                        // Download Icon only when the icon uri is different than the existing one
                        // stored in DB
                        providerId = c.getLong(c.getColumnIndex("provider_id"));
                        String mediumIconName = String.valueOf(providerId) + "_medium.png";
                        status = grabIconAndStore(provider.mMediumIconUri, mediumIconName,
                                R.drawable.hux_default_medium);
                        if (status) {
                        mAdapter.updateProviderIconUri(provider.mProviderId,
                                "medium_icon_uri", provider.mMediumIconUri);
                            Log.i(TAG, "Medium icon updated for " + provider.mProvider
                                    + " MediumIconUri : " + provider.mMediumIconUri);
                        }
                    }
                    if (provider.mLargeIconUri != null
                            && !provider.mLargeIconUri.equals(c.getString(c
                                    .getColumnIndex("large_icon_uri")))) {
                        // Download Icon only when the icon uri is different than the existing one
                        // stored in DB
                        providerId = c.getLong(c.getColumnIndex("provider_id"));
                        String largeIconName = String.valueOf(providerId) + "_large.png";
                        status = grabIconAndStore(provider.mLargeIconUri, largeIconName,
                                R.drawable.ic_launcher_email);
                        if (status) {
                        mAdapter.updateProviderIconUri(provider.mProviderId,
                                "large_icon_uri", provider.mLargeIconUri);
                            Log.i(TAG, "Large icon updated for " + provider.mProvider
                                    + " LargeIconUri : " + provider.mLargeIconUri);
                        }
                    }
                }
                c.close();
            }
        }
    }

    /**
     * This method has the actual code for downloading and storing icon given an icon Uri
     * 
     * @param iconUri
     * @param iconName
     * @return true if the icon was downloaded and written to the file
     */
    private boolean grabIconAndStore(String iconUri, String iconName, int refResouceId) {

        final HttpConnectionMgr httpCon = new HttpConnectionMgr();
        byte[] iconBytes = null;
        boolean status = false;
        BitmapFactory.Options iconBytesOptions = new BitmapFactory.Options();
        iconBytesOptions.inPurgeable = true;

        FileOutputStream fos = null;

        // Any exception from the download is logged and leaves iconBytes null, so the method
        // returns false.
        try {
            iconBytes = httpCon.downloadProviderIcon(mContext, iconUri);
        } catch (Exception e) {
            Log.e(TAG, "IOException while downloading provider Icon " + iconUri, e);
        }

        // Only store the bytes if they decode to a bitmap
        if (iconBytes != null
                && BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length, iconBytesOptions) != null) {
            // Scale Icon down to the height of the reference drawable
            iconBytes = scaleIcon(iconBytes, refResouceId);
            try {
                // MODE_PRIVATE replaces an existing file of the same name rather than appending to
                // it.
                fos = openFileOutput(iconName, Context.MODE_PRIVATE);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "FileNotFoundException while opening the file " + iconName, e);
            }

            if (fos != null) {
                try {
                    fos.write(iconBytes);
                    // Set only after the whole array is written; a failure while closing
                    // afterwards does not clear it.
                    status = true;
                } catch (IOException e) {
                    Log.e(TAG, "IOException while writing to file " + iconName, e);
                } finally {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Log.e(TAG, "IOException while closing fos" + iconName, e);
                    }
                }
            }
        } else {
            Log.e(TAG, "Icon could not be downloaded, iconUri : " + iconUri);
        }
        return status;
    }

    /**
     * This method scales the icon down when it is taller than the reference drawable.
     * @param iconBytes: The icon as Bytes which needs scaling
     * @param refResouceId: The id of the drawable used as reference for scaling the icon 
     * @return Scaled Icon as bytes
     */
    private byte[] scaleIcon(byte[] iconBytes, int refResouceId) {
        BitmapFactory.Options newIconOptions = new BitmapFactory.Options();
        newIconOptions.inPurgeable = true;
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels, and the
        // call itself returns null.
        newIconOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length, newIconOptions);
        int newWidth = newIconOptions.outWidth;
        int newHeight = newIconOptions.outHeight;

        // Get the proper size Icon width and height
        BitmapFactory.Options refIconOptions = new BitmapFactory.Options();
        refIconOptions.inPurgeable = true;
        refIconOptions.inJustDecodeBounds = true;
        // The size comes from the drawable as decoded for this device's resources.
        BitmapFactory.decodeResource(mContext.getResources(), refResouceId, refIconOptions);
        int refWidth = refIconOptions.outWidth;
        int refHeight = refIconOptions.outHeight;

        // Only icons taller than the reference are scaled. Shorter or equal icons keep their
        // downloaded bytes, and their width is never checked.
        if (newHeight > refHeight) {
            // Height is > ref height, Scale Image
            if (DEBUG) {
                Log.i(TAG, "New Image : " + newWidth + " x " + newHeight + ", Ref Image : "
                        + refWidth + " x " + refHeight);
            }
            int scaleHeight = refHeight;
            // Keeps the aspect ratio: a 300 x 200 icon with a 48 px reference gives 300 / 200 * 48
            // = 72, so 72 x 48. The float cast avoids integer division, which would give 1 * 48.
            int scaleWidth = (int) ((float) newWidth / newHeight * refHeight);

            if (DEBUG) {
                Log.i(TAG, "Height is > refHeight, Scale Image, scaleWidth :" + scaleWidth
                        + " scaleHeight :" + scaleHeight);
            }

            BitmapFactory.Options iconBitmapOptions = new BitmapFactory.Options();
            iconBitmapOptions.inPurgeable = true;
            Bitmap iconBitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length,
                    iconBitmapOptions);
            // If the full decode fails, the original bytes are returned unscaled.
            if (iconBitmap != null) {
                iconBitmap = Bitmap.createScaledBitmap(iconBitmap, scaleWidth, scaleHeight, true);

                // Now convert the bitmap to bytes
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // PNG is lossless and ignores the quality value. The output matches the ".png"
                // file names used by the caller.
                iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                byte[] bitmapdata = byteArrayOutputStream.toByteArray();

                iconBytes = bitmapdata;
            }
        }
        return iconBytes;
    }

    /**
     * Create WakeLock for the entire IconDownloaderService class. Lock is created only once for the
     * Intent Service
     */
    private synchronized void createWakeLock() {
        // Created once per service instance and reused for every intent it handles.
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK , "IconDownloaderService");
            // Not reference counted, so the single release after each intent frees the lock
            // however many times it was acquired.
            mWakeLock.setReferenceCounted(false);
        }
    }

    /**
     * Acquire the Wakelock
     */
    private synchronized void acquireWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.acquire();
        }
    }

    /**
     * Release the acquired Wakelock
     */
    private synchronized void releaseWakeLock() {
        // The isHeld check lets onHandleIntent, onDestroy and finalize all call this without
        // tracking who released first.
        if ((mWakeLock != null) && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }
}
