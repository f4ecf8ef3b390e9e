/*
 * Drives the credential screen and the folder screen under Robolectric against the test
 * environment's gateway, checking the results on the gateway, in AccountManager and in the mail
 * provider. Each test first builds an SncTestEnv, which clears the client's static caches, stores
 * a new gateway's URL in the preferences and sets a cellular network. Only then does it register
 * or build screens. Service work runs only when runServices is called, so every click that starts
 * a request is followed by it before anything is asserted. The last test checks that a success
 * broadcast sent from another installed package does not close the screen.
 */
package com.motorola.hux.sncclient.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.email.activity.EmailActivity;
import com.android.emailcommon.provider.HostAuth;
import com.motorola.email.activity.ManageFoldersActivity;
import com.motorola.hux.sncclient.R;
import com.motorola.hux.sncclient.SncTestEnv;
import com.motorola.hux.sncclient.utils.SncAccountPrefs;
import com.motorola.hux.sncclient.utils.SncActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

/** A webmail account added with its credentials on the credential screen. */
@RunWith(RobolectricTestRunner.class)
public class SncAddWebmailAccountTest {

    @Test
    public void wrongPasswordShowsGatewayErrorThenAccountIsAdded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The environment has to exist before any screen or service reads the gateway URL or the
        // test number from the preferences.
        SncTestEnv env = new SncTestEnv(app, "2015550140");
        // The gateway accepts "secret" for this address; the first attempt below sends "wrong" so
        // that it is refused.
        env.gateway.addMailbox("ann@yahoo.com", "secret");
        // Requests providers, feeds the last texted PIN back in as an incoming SMS and runs the
        // services again, leaving the device verified.
        env.register();
        Intent intent = new Intent(app, SncAccountCredentialActivity.class)
                .putExtra("provider", "Yahoo").putExtra("provider_id", "2")
                .putExtra("provider_disp_name", "Yahoo! Mail");
        ActivityController<SncAccountCredentialActivity> c =
                Robolectric.buildActivity(SncAccountCredentialActivity.class, intent).setup();
        // Window focus is delivered on its own, since setup() does not deliver it.
        c.windowFocusChanged(true);
        SncAccountCredentialActivity screen = c.get();
        ((EditText) screen.findViewById(R.id.editText_UserName)).setText("ann@yahoo.com");
        ((EditText) screen.findViewById(R.id.editText_Password)).setText("wrong");
        screen.findViewById(R.id.button_SncNext).performClick();
        // Runs the add-account request the click started, and any services it starts, then idles
        // the main looper so the refusal reaches the screen before the dialog is read.
        env.runServices();
        // getLatestAlertDialog returns the most recent dialog, which is the one raised by the
        // refused attempt.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("refused the user name or password"));

        ((EditText) screen.findViewById(R.id.editText_Password)).setText("secret");
        screen.findViewById(R.id.button_SncNext).performClick();
        env.runServices();
        // After the refusal, the second attempt with the right password still ends with a token
        // from the gateway.
        assertEquals(SncAccountPrefs.SncStates.TOKEN_RECEIVED, SncAccountPrefs.getState(app));
        // Exactly one account of the app's type exists, so the refused attempt left none behind.
        assertEquals(1, AccountManager.get(app).getAccountsByType("com.verizon.hux.email").length);
        // the app's cloud account logs in with the phone number and the gateway's token
        Cursor recv = app.getContentResolver().query(HostAuth.CONTENT_URI,
                new String[] {"login", "password"}, "protocol=?", new String[] {"hux_imap"}, null);
        // Row for the app's cloud account, found by its "hux_imap" protocol.
        assertTrue(recv.moveToFirst());
        assertEquals("2015550140", recv.getString(0));
        // The stored password must equal the token the gateway issued to this number at
        // registration.
        assertEquals(env.gateway.device("2015550140").token, recv.getString(1));
        recv.close();
        // and the new account's inbox opens
        Intent inbox = shadowOf(screen).getNextStartedActivity();
        // The target is resolved through the package manager rather than read from getComponent,
        // so the check holds however the intent names the inbox screen.
        assertEquals(EmailActivity.class.getName(),
                app.getPackageManager().resolveActivity(inbox, 0).activityInfo.name);
    }

    /** Manage folders shows a cloud account's provider icon in its action bar. */
    @Test
    public void gmailAccountGetsGmailIcon() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the build brand before the environment and the screens run, for the rest of this
        // test.
        ShadowBuild.setBrand("verizon");
        SncTestEnv env = new SncTestEnv(app, "2015550141");
        env.gateway.addMailbox("bob@gmail.com", "secret");
        env.register();
        // Provider id "4" selects the provider whose icon is expected below; the returned id is
        // the app's account id from AccountManager.
        long account = env.addAccount("4", "bob@gmail.com", "secret");
        ManageFoldersActivity folders = Robolectric.buildActivity(ManageFoldersActivity.class,
                new Intent(app, ManageFoldersActivity.class).putExtra("account_id", account))
                .setup().get();
        // The icon lives in the action bar's custom view, not in the activity's content view.
        ImageView icon = folders.getActionBar().getCustomView()
                .findViewById(com.android.email.R.id.account_icon);
        // getCreatedFromResId gives the drawable's resource id, and the check compares its entry
        // name.
        assertEquals("gmail_small", app.getResources().getResourceEntryName(
                shadowOf(icon.getDrawable()).getCreatedFromResId()));
    }

    /** A success for the new account sent by another app does not end the setup. */
    @Test
    public void addSuccessFromAnotherAppIsIgnored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only registration is needed here, since no account is really added.
        new SncTestEnv(app, "2015550142").register();
        Intent intent = new Intent(app, SncAccountCredentialActivity.class)
                .putExtra("provider", "Yahoo").putExtra("provider_id", "2")
                .putExtra("provider_disp_name", "Yahoo! Mail");
        SncAccountCredentialActivity screen =
                Robolectric.buildActivity(SncAccountCredentialActivity.class, intent).setup().get();
        // otherApp installs a package with a different name and returns its context, so this
        // success broadcast does not come from the app itself.
        SncTestEnv.otherApp(app).sendBroadcast(new Intent("com.motorola.hux.sncclient.SNC_RESPONSE")
                .putExtra("snc_action", SncActions.ADD_ACCOUNT)
                .putExtra("snc_response_status", true));
        // Lets any receiver the screen registered run before isFinishing is read.
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());
    }
}
