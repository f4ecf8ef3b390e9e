/*
 * Shows provider rows from a cursor as a list of options. Each row view is tagged with a
 * MasterEndpoint built from the row's provider, display name and id columns, and `bindView` then
 * reads that tag for the label. One provider's row gets a string-resource label chosen by
 * `mShowInbox` and is reported disabled by `isEnabled`. Icons come from two fixed resources or a
 * thumbnail opened through the content resolver, with a fallback resource when loading throws.
 */
package com.motorola.hux.sncclient.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.motorola.hux.sncclient.R;
import com.motorola.hux.sncclient.protocol.MasterEndpoint;
import com.motorola.hux.sncclient.provider.SncProvider;

import java.io.IOException;

public class AddAccountAdapter extends ResourceCursorAdapter {

    private static final String TAG = "AddAccountAdapter";

    private LayoutInflater mInflater = null;
    private Context mContext = null;
    private ContentResolver cr;

    private int gmailIndex = -1;

    /**
     * Read at bind time, so a change shows up only when a row is next bound.
     */
    private boolean mShowInbox = true;

    public AddAccountAdapter(Context context, Cursor c) {
        super(context, 2130968627, c);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cr = mContext.getContentResolver();

        // The context must be an Activity or this cast throws; a missing extra leaves the flag
        // true.
        mShowInbox = ((Activity)context).getIntent().getBooleanExtra("show_inbox", true);
        Log.d(TAG, "onCreate() mShowInbox is " + mShowInbox);

    }

    /**
     * Rows already on screen keep their old label until the adapter rebinds them.
     */
    public void setFlow(boolean shortcut) {
        mShowInbox = shortcut;
        Log.d(TAG, " Setupflow is " + mShowInbox );
    }

    /**
     * Rebuilt on every bind as well as on creation, because recycled views would otherwise keep
     * the tag of an earlier row.
     */
    private void refreshTag(Cursor cursor, View view) {
        MasterEndpoint provider = new MasterEndpoint();
        provider.mProvider = cursor.getString(cursor.getColumnIndex("provider"));
        provider.mProviderDisplayName = cursor.getString(cursor
                .getColumnIndex("provider_display_name"));
        provider.mProviderId = cursor.getString(cursor.getColumnIndex("provider_id"));
        view.setTag(provider);

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View viewToreturn = mInflater.inflate(2130968627, parent, false);
        refreshTag(cursor, viewToreturn);
        viewToreturn.setFocusable(false);
        viewToreturn.setVisibility(View.VISIBLE);
        return viewToreturn;
    }

    /**
     * Returning false makes the list ask `isEnabled` for each position instead of treating every
     * row as clickable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // The row's provider is read from the current cursor, so a swapped or reordered cursor
        // disables the Google row wherever it now sits.
        Cursor c = getCursor();
        // This moves the shared cursor; when the position can't be reached, the row counts as
        // enabled.
        if (c != null && c.moveToPosition(position)) {
            return !"Google".equals(c.getString(c.getColumnIndex("provider")));
        }
        return true;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        refreshTag(cursor, view);
        // The tag was just refreshed, so this reads the current row's values.
        MasterEndpoint provider = (MasterEndpoint) view.getTag();
        TextView providerName = (TextView) view.findViewById(R.id.option_name);
        providerName.setText(provider.mProviderDisplayName);

        // apply provider image
        ImageView providerImage = (ImageView) view.findViewById(R.id.option_image);
        Log.d(TAG, " bindView(), cursor position " + cursor.getPosition() + " provider name  "
                + provider.mProvider + " mShowInbox is " + mShowInbox);

        // This label replaces the display name set above for this one provider only.
        if ("Google".equals(provider.mProvider)) {
            gmailIndex = cursor.getPosition();
            if (mShowInbox) {
                providerName.setText(R.string.gmail_nonsetup);
            } else {
                providerName.setText(R.string.gmail_setup);
            }
        }

        Long providerId = cursor
                .getLong(cursor.getColumnIndex("provider_id"));
        Uri providerImageUri = SncProvider.Providers.IMAGE_URI;
        // For provider id 7 the thumbnail is opened at IMAGE_URI/7/_thumb.png.
        Uri providerImageUriWithId = Uri.withAppendedPath(providerImageUri, Long.toString(providerId.longValue()));
        Bitmap bitmapImage = null;
        ParcelFileDescriptor fileDescriptor = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        Rect outPadding = new Rect(-1, -1, -1, -1);
        opts.inPurgeable = true;
        try {
            // check for predefined icon
            if (providerId.longValue() == 2130706434L) {
                bitmapImage = BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.verizon_net_icon, opts);
            } else if (providerId.longValue() == 2130706435L) {
                bitmapImage = BitmapFactory.decodeResource(mContext.getResources(),
                        2130903040, opts);
            } else {
                // A missing thumbnail usually throws here, which sends control to the fallback
                // image below.
                fileDescriptor = cr.openFileDescriptor(Uri.withAppendedPath(
                        providerImageUriWithId, "_thumb.png"), "r");
                if (fileDescriptor != null) {
                    bitmapImage = BitmapFactory.decodeFileDescriptor(
                            fileDescriptor.getFileDescriptor(), outPadding, opts);
                }

            }
        } catch (Exception e) {
            int id = 2130837565;
            bitmapImage = BitmapFactory.decodeResource(mContext.getResources(), id, opts);
        } finally {

            // Runs on both paths so the descriptor is released even when decoding throws; an error
            // from closing is ignored.
            if (fileDescriptor != null) {
                try {
                    fileDescriptor.close();
                } catch (IOException e) {
                }
            }
        }

        // If no descriptor was returned, bitmapImage stays null and the image is cleared.
        if (bitmapImage != null) {
            providerImage.setImageBitmap(bitmapImage);
        } else {
            providerImage.setImageDrawable(null);
        }

    }

}
