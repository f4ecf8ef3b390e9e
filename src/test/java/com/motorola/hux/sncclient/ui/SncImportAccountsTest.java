/*
 * Imports the accounts a gateway already holds for the phone number, as after a reinstall, and
 * then walks the screen that restores the backed-up Exchange accounts. The shared import helper
 * seeds the gateway with one account and a profile XML, registers, enters the password on the
 * import screen and returns the intent for the screen started next. That intent feeds
 * SncRestoreExchangeAccounts in the skip, indentation and resume tests. Two other tests check that
 * an Exchange account added on the phone is written to the gateway's profile, and that a profile
 * answer broadcast from another package is ignored.
 */
package com.motorola.hux.sncclient.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.motorola.hux.sncclient.R;
import com.motorola.hux.sncclient.SncTestEnv;
import com.motorola.hux.sncclient.utils.SncActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Accounts kept on the gateway come back after a reinstall; Exchange settings are backed up. */
@RunWith(RobolectricTestRunner.class)
public class SncImportAccountsTest {
    /**
     * One number for every test; each test's new environment resets the client and the gateway for
     * it.
     */
    static final String MDN = "2015550170";
    /**
     * Account type of the app's accounts in AccountManager.
     */
    static final String TYPE = "com.verizon.hux.email";

    @Test
    public void importAfterReinstallRestoresAccountAndExchangeProfile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The helper returns the first activity the import started, which is read below.
        Intent next = importAfterReinstall(app, new SncTestEnv(app, MDN));
        assertEquals(1, AccountManager.get(app).getAccountsByType(TYPE).length);
        // the Exchange account of the backup is offered for restore next
        assertEquals(SncRestoreExchangeAccounts.class.getName(),
                next.getComponent().getClassName());
    }

    @Test
    public void importedAccountIsTheDefault() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        importAfterReinstall(app, new SncTestEnv(app, MDN));
        // Counts rows of the mail provider's account table flagged as default; exactly one must
        // be.
        assertEquals(1, EmailContent.count(app, Account.CONTENT_URI, "isDefault=1", null));
    }

    @Test
    public void skippedExchangeAccountIsDeletedFromBackup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SncTestEnv env = new SncTestEnv(app, MDN);
        // Opens the restore screen from the import's next intent and presses skip on its only
        // Exchange account.
        Robolectric.buildActivity(SncRestoreExchangeAccounts.class, importAfterReinstall(app, env))
                .setup().get().findViewById(R.id.btn_skip).performClick();
        // The skip asks for confirmation; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        // Runs the service that writes the shortened profile back to the gateway.
        env.runServices();
        assertFalse(env.gateway.profileXml(MDN).contains("ann@corp.example"));
        // With the only Exchange account skipped, the restore screen moves on to
        // SncRestoreAccountActivity.
        assertEquals(SncRestoreAccountActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** A backup whose XML is indented keeps its fields, not the whitespace after them. */
    @Test
    public void indentedBackupOffersExchangeAddress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The same single-account profile as the default one, but with newlines and indentation
        // between the elements.
        Intent next = importAfterReinstall(app, new SncTestEnv(app, MDN), "<sncProfile>\n"
                + "  <sncExchangeInfo order='0'>\n"
                + "    <exchangeEmail>ann@corp.example</exchangeEmail>\n"
                + "    <exchangeServer>mail.corp.example</exchangeServer>\n"
                + "  </sncExchangeInfo>\n</sncProfile>");
        TextView name = Robolectric.buildActivity(SncRestoreExchangeAccounts.class, next).setup()
                .get().findViewById(R.id.txtView_accountName);
        // An exact match, so any whitespace kept after the address would fail it.
        assertEquals("ann@corp.example", name.getText().toString());
    }

    @Test
    public void secondSkipNamesTheNextAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Two backed-up accounts, ann and bob, in that order.
        Intent next = importAfterReinstall(app, new SncTestEnv(app, MDN), exchange("ann", "bob"));
        View skip = Robolectric.buildActivity(SncRestoreExchangeAccounts.class, next).setup()
                .get().findViewById(R.id.btn_skip);
        skip.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        // Lets the confirmed skip take effect, so the screen shows the second account before the
        // next click.
        shadowOf(Looper.getMainLooper()).idle();
        // The second skip's confirmation must name bob, not the already skipped ann.
        skip.performClick();
        TextView msg = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertEquals("Skip setting up bob@corp.example?", msg.getText().toString());
    }

    /** After one account is set up, pausing and resuming again stays on the next account. */
    @Test
    public void resumeAgainAfterSetupKeepsTheNextAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Three accounts: after ann is set up the screen should stay on bob and not skip ahead to
        // cat.
        Intent next = importAfterReinstall(app, new SncTestEnv(app, MDN),
                exchange("ann", "bob", "cat"));
        ActivityController<SncRestoreExchangeAccounts> screen =
                Robolectric.buildActivity(SncRestoreExchangeAccounts.class, next).setup();
        ((EditText) screen.get().findViewById(R.id.field_password)).setText("pw");
        screen.get().findViewById(R.id.btn_restore).performClick();
        // Pausing before the broadcast matches the screen waiting in the background while the
        // account is set up.
        screen.pause();
        // The account-added broadcast marks ann as done; idling delivers it.
        app.sendBroadcast(new Intent("com.motorola.blur.setup.ACCOUNT_ADD"));
        shadowOf(Looper.getMainLooper()).idle();
        // An extra pause and resume after the first resume must not move past bob a second time.
        screen.resume().pause().resume();
        TextView name = screen.get().findViewById(R.id.txtView_accountName);
        assertEquals("bob@corp.example", name.getText().toString());
    }

    /** A backup of Exchange accounts user@corp.example, one for each user named. */
    private static String exchange(String... users) {
        String profile = "<sncProfile>";
        for (int i = 0; i < users.length; i++) {
            profile += "<sncExchangeInfo order='" + i + "'><exchangeEmail>" + users[i]
                    + "@corp.example</exchangeEmail>"
                    + "<exchangeServer>mail.corp.example</exchangeServer></sncExchangeInfo>";
        }
        return profile + "</sncProfile>";
    }

    /** Imports the gateway's account with its password; returns the screen started next. */
    private static Intent importAfterReinstall(Application app, SncTestEnv env) throws Exception {
        return importAfterReinstall(app, env, "<sncProfile><sncExchangeInfo order='0'>"
                + "<exchangeEmail>ann@corp.example</exchangeEmail>"
                + "<exchangeServer>mail.corp.example</exchangeServer></sncExchangeInfo></sncProfile>");
    }

    private static Intent importAfterReinstall(Application app, SncTestEnv env, String profile)
            throws Exception {
        // The gateway already knows this account before the phone registers, as if it were kept
        // from before a reinstall.
        env.gateway.addEndpoint(MDN, "2", "ann@yahoo.com", "secret");
        env.gateway.setProfile(MDN, profile);
        // Registration comes after the seeding, so the import screen finds the account and the
        // profile on the gateway.
        env.register();
        SncImportAccountsActivity screen = Robolectric.buildActivity(
                SncImportAccountsActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.snc_import_accounts_password_editText))
                .setText("secret");
        // Starts the import with the account's password; runServices then runs the requests it
        // starts.
        screen.findViewById(R.id.snc_nextButton).performClick();
        env.runServices();
        // Takes the first activity the app started after the import.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void exchangeAccountAddedOnPhoneIsBackedUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SncTestEnv env = new SncTestEnv(app, MDN);
        env.gateway.addMailbox("ann@yahoo.com", "secret");
        env.register();
        // A cloud account is added first, so the phone has a profile on the gateway to back the
        // Exchange account up into.
        env.addAccount("2", "ann@yahoo.com", "secret");
        // Saves an Exchange account straight into the mail provider, with an SSL receive host on
        // port 443 and a login of its own.
        Account eas = new Account();
        eas.mEmailAddress = "bob@corp.example";
        HostAuth recv = eas.getOrCreateHostAuthRecv(app);
        recv.setConnection("eas", "mail.corp.example", 443, HostAuth.FLAG_SSL);
        recv.setLogin("bob", "pw");
        eas.save(app);
        // The account-added broadcast with server type "eas" is what starts the backup;
        // runServices then sends it to the gateway.
        app.sendBroadcast(new Intent("com.motorola.blur.setup.ACCOUNT_ADD")
                .putExtra("server_type", "eas"));
        env.runServices();
        assertTrue(env.gateway.profileXml(MDN).contains("bob@corp.example"));
    }

    /** A profile answer sent by another app does not end the import. */
    @Test
    public void profileAnswerFromAnotherAppIsIgnored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SncTestEnv env = new SncTestEnv(app, MDN);
        // No profile is seeded, so the only profile answer comes from the other package.
        env.gateway.addEndpoint(MDN, "2", "ann@yahoo.com", "secret");
        env.register();
        SncImportAccountsActivity screen = Robolectric.buildActivity(
                SncImportAccountsActivity.class).setup().get();
        // A success for the profile request, sent from another package's context.
        SncTestEnv.otherApp(app).sendBroadcast(new Intent("com.motorola.hux.sncclient.SNC_RESPONSE")
                .putExtra("snc_action", SncActions.GET_PROFILE)
                .putExtra("snc_response_status", true));
        ShadowLooper.idleMainLooper();
        // The import screen stays open, so the foreign answer did not end the import.
        assertFalse(screen.isFinishing());
    }
}
