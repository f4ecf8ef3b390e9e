/*
 * Builds the rich text editor layout in a bare activity, wires the formatting toolbar to the
 * editor, and drives it by clicking toolbar buttons and picking entries from the popups they open.
 * The first test checks the HTML written for bold, a colour and an inline image; the second checks
 * that copying a selection fills the system clipboard without a toast.
 */
package com.motorola.email.view.richtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.android.common.R;
import com.android.emailcommon.provider.EmailContent;
import com.motorola.email.view.richtext.edit.RichText;
import com.motorola.email.view.richtext.edit.Xhtml;
import com.motorola.email.view.richtext.toolbar.ToolbarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/** Bold, a colour and a smiley picked on the toolbar come out as HTML with an inline image. */
@RunWith(RobolectricTestRunner.class)
public class RichTextToolbarTest {

    /**
     * Clicks a toolbar button, takes the popup it opened from the shadow application, clicks one
     * grid entry and checks that the popup closed; position serves as both the item position and
     * its id.
     */
    private static void pick(Activity activity, int button, int position) {
        activity.findViewById(button).performClick();
        PopupWindow popup = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup content lists its entries in an AdapterView with the id android.R.id.list.
        AdapterView<?> grid = (AdapterView<?>) popup.getContentView().findViewById(android.R.id.list);
        grid.performItemClick(null, position, position);
        assertTrue(!popup.isShowing());
    }

    @Test
    public void formattedTextIsWrittenAsHtml() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.rich_text_editor);
        RichText text = (RichText) activity.findViewById(R.id.rich_text);
        ToolbarView toolbar = (ToolbarView) activity.findViewById(R.id.format_toolbar);
        // The toolbar is bound to the editor before use, and ALWAYS_VISIBLE keeps its buttons
        // shown.
        toolbar.initView(text);
        toolbar.setVisibility(ToolbarView.VISIBILITY.ALWAYS_VISIBLE);
        text.requestFocus();

        text.getText().append("Hi ");
        // Selects "Hi" so that bold and the colour apply to it.
        text.setSelection(0, 2);
        activity.findViewById(R.id.abwidgethelp).performClick();   // bold
        pick(activity, R.id.skipButton, 4);                         // foreground colour 0xFFFF0000
        // Moves the cursor to the end so the smiley is inserted after the text instead of over the
        // selection.
        text.setSelection(text.length());
        pick(activity, R.id.createNewButton, 1);                    // second smiley

        String html = text.getHtmlText();
        assertTrue(html, html.contains("<b>"));
        assertTrue(html, html.toLowerCase().contains("ff0000"));
        // Xhtml collects the inline images from the text; the one smiley must become one
        // attachment, and the HTML must reference its content id through cid.
        ArrayList<EmailContent.Attachment> inline = Xhtml.getAttachments(activity, text.getText());
        assertEquals(1, inline.size());
        assertTrue(html, html.contains("cid:" + inline.get(0).mContentId));
    }

    /** Text copied in the editor reaches the clipboard as plain text. */
    @Test
    public void copiedTextReachesTheClipboard() throws Exception {
        // Resets the static sClipboard field of the editor clipboard class so no value from an
        // earlier test carries over.
        ReflectionHelpers.setStaticField(
                Class.forName("com.motorola.email.view.richtext.edit.Clipboard"), "sClipboard", null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.rich_text_editor);
        RichText text = (RichText) activity.findViewById(R.id.rich_text);
        ((ToolbarView) activity.findViewById(R.id.format_toolbar)).initView(text);
        text.requestFocus();
        text.getText().append("Hi there");
        text.setSelection(0, 2);
        // Copies through the text context-menu path with the selection from "Hi".
        text.onTextContextMenuItem(android.R.id.copy);
        ClipboardManager clipboard =
                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hi", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // No toast may be shown for the copy.
        assertNull(ShadowToast.getLatestToast());
    }
}
