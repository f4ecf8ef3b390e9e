package com.android.email.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.android.email.R;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent.Body;
import com.android.emailcommon.provider.EmailContent.Message;
import com.android.emailcommon.provider.Mailbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A recipient picked from the address history becomes a chip, bold text goes out as HTML, the
 * sign choice is kept, and a message without a subject is sent only after the question.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageComposeTest {

    @Test
    public void composeAndSendWithoutSubject() {
        Context context = RuntimeEnvironment.getApplication();
        Mailbox inbox = MessageListTest.inbox(context);
        Mailbox sent = Mailbox.newSystemMailbox(inbox.mAccountKey, Mailbox.TYPE_SENT, "Sent");
        sent.save(context);
        Message old = new Message();
        old.mAccountKey = inbox.mAccountKey;
        old.mMailboxKey = sent.mId;
        old.mTo = Address.pack(new Address[] { new Address("carl@example.com", "Carl") });
        old.mFlagLoaded = Message.FLAG_LOADED_COMPLETE;
        old.save(context);

        MessageCompose activity = Robolectric.buildActivity(MessageCompose.class, new Intent(
                context, MessageCompose.class).putExtra("account_id", inbox.mAccountKey))
                .setup().get();
        ChipsAddressTextView to = (ChipsAddressTextView) activity.findViewById(R.id.to);
        to.showSuggestionsList();
        MessageListTest.settle();
        assertEquals(1, to.getAdapter().getCount());
        to.onItemClick(null, null, 0, 0);
        assertEquals("Carl <carl@example.com>, ", to.getText().toString());

        com.motorola.email.view.richtext.edit.RichText body =
                (com.motorola.email.view.richtext.edit.RichText) activity.findViewById(R.id.rich_text);
        body.requestFocus();
        body.getText().append("Hello");
        body.setSelection(0, 5);
        activity.findViewById(0x7f1000b1).performClick();

        activity.findViewById(R.id.quoted_text_row).performClick();
        AlertDialog smime = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        smime.getListView().performItemClick(null, 0, 0);
        smime.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        activity.onOptionsItemSelected(new RoboMenuItem(1));
        MessageListTest.settle();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(ask != smime && ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MessageListTest.settle();

        Message m = Message.restoreMessageWithId(context, old.mId + 1);
        assertEquals("carl@example.com", Address.unpackFirst(m.mTo).getAddress());
        assertEquals(1, m.mSMIMEFlags & 3);
        assertEquals(10000, Mailbox.getMailboxType(context, m.mMailboxKey));
        String html = Body.restoreBodyHtmlWithMessageId(context, m.mId);
        assertTrue(html, html.contains("<b>Hello</b>"));
    }
}
