/*
 * Holds one shared instance that keeps the editor's last rich copy and listens for system
 * clipboard changes. A change while the editor has focus rewrites any non-plain clip as a single
 * plain-text item. A change without focus drops the saved rich text. Callers report focus through
 * setFocus and store the copy through saveClipData.
 */
package com.motorola.email.view.richtext.edit;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.Spanned;

/**
 * Keeps the rich text of the last copy and turns the system clipboard
 * content into plain text while the editor has focus.
 */
class Clipboard implements ClipboardManager.OnPrimaryClipChangedListener {

    private static Clipboard sClipboard;

    private ClipboardManager mClipboardManager;

    private Context mContext;

    private boolean mHasFocus;

    private Editable mContent;

    /**
     * Lazy and unsynchronized, so the first context passed wins for all later callers.
     */
    public static Clipboard getClipboard(Context context) {
        if (sClipboard == null) {
            sClipboard = new Clipboard(context);
        }
        return sClipboard;
    }

    public Clipboard(Context context) {
        mContext = context.getApplicationContext();
        mClipboardManager = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        mClipboardManager.addPrimaryClipChangedListener(this);
    }

    public void saveClipData(Editable content) {
        mContent = content;
    }

    public Editable getPrimaryClip() {
        return mContent;
    }

    public void setFocus(boolean hasFocus) {
        mHasFocus = hasFocus;
    }

    @Override
    public void onPrimaryClipChanged() {
        if (!mHasFocus) {
            // The clip changed outside the editor, so the saved rich text no longer matches it.
            mContent = null;
        } else {
            ClipData data = mClipboardManager.getPrimaryClip();
            // The plain-text check also ends the cycle: the setPrimaryClip below fires this
            // listener again, but its single unspanned item passes.
            if (data != null && !isPlainText(data)) {
                StringBuilder sb = new StringBuilder("");
                for (int i = 0, cnt = data.getItemCount(); i < cnt; i++) {
                    ClipData.Item item = data.getItemAt(i);
                    sb.append(item.coerceToText(mContext));
                }
                mClipboardManager.setPrimaryClip(ClipData.newPlainText(null, sb));
            }
        }
    }

    private static boolean isPlainText(ClipData data) {
        // Any item count other than one is treated as rich, so two plain items are joined into one
        // text.
        if (data.getItemCount() != 1) {
            return false;
        }
        ClipData.Item item = data.getItemAt(0);
        CharSequence text = item.getText();
        return text != null && !(text instanceof Spanned) && item.getHtmlText() == null
                && item.getUri() == null && item.getIntent() == null;
    }
}
