/*
 * Checks the folder list of the email screen and the new-folder dialog of the folder manager under
 * Robolectric. The test seeds an inbox with two messages and a Work folder that holds a Projects
 * sub-folder. It reads each laid-out list row back as a name and count string through rows. It
 * then opens the new-folder dialog and watches the OK button follow the name field.
 */
package com.android.email.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.email.R;
import com.android.emailcommon.provider.Mailbox;
import com.motorola.email.activity.ManageFoldersActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The folders with their unread counts, sub-folders after their parent; a new folder needs a name. */
@RunWith(RobolectricTestRunner.class)
public class FolderListTest {

    /**
     * Joins name, a space, the count and a bar for each row that is currently a child of the list.
     * An empty count still leaves the space, which gives "Work |".
     */
    private static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            sb.append(((TextView) list.getChildAt(i).findViewById(R.id.mailbox_name)).getText())
                    .append(' ').append(((TextView) list.getChildAt(i).findViewById(R.id.message_count))
                    .getText()).append('|');
        }
        return sb.toString();
    }

    @Test
    public void foldersShowCountsAndNewFolderNeedsName() {
        Context context = RuntimeEnvironment.getApplication();
        Mailbox inbox = MessageListTest.inbox(context);
        MessageListTest.message(context, inbox, "ann@example.com", "one", 1000, false, false);
        MessageListTest.message(context, inbox, "bob@example.com", "two", 2000, false, false);
        Mailbox work = Mailbox.newSystemMailbox(inbox.mAccountKey, Mailbox.TYPE_MAIL, "Work");
        work.save(context);
        // Projects gets Work as its parent, so the list must place it right after Work.
        Mailbox sub = Mailbox.newSystemMailbox(inbox.mAccountKey, Mailbox.TYPE_MAIL, "Projects");
        sub.mParentKey = work.mId;
        sub.save(context);

        EmailActivity activity = Robolectric.buildActivity(EmailActivity.class,
                EmailActivity.createIntent(context, inbox.mAccountKey, inbox.mId)).setup().get();
        // Selecting menu id 2 and then settling lets the folder list load before it is read.
        activity.onOptionsItemSelected(new RoboMenuItem(2));
        MessageListTest.settle();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Inbox shows its two messages. Work and Projects hold none, so their count text is empty.
        assertEquals("Inbox 2|Work |Projects |", rows(list));

        ManageFoldersActivity manage = Robolectric.buildActivity(ManageFoldersActivity.class,
                new Intent(context, ManageFoldersActivity.class).putExtra("account_id",
                        inbox.mAccountKey)).setup().get();
        manage.onOptionsItemSelected(new RoboMenuItem(R.id.new_folder));
        MessageListTest.settle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button starts disabled and follows the name field: it is enabled with text
        // and disabled again once the text is emptied.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        EditText name = findEdit(dialog);
        name.setText("Travel");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        name.setText("");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    /**
     * Returns the first focusable EditText in the dialog's window, or null when there is none, in
     * which case the test's setText call throws.
     */
    private static EditText findEdit(AlertDialog dialog) {
        for (android.view.View v : dialog.getWindow().getDecorView().getFocusables(0)) {
            if (v instanceof EditText) {
                return (EditText) v;
            }
        }
        return null;
    }
}
