package com.motorola.email.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.android.emailcommon.mail.Address;
import com.motorola.email.R;
import com.motorola.email.utils.Utilities;
import com.motorola.emailcommon.internet.Rfc822Output;
import com.motorola.emailcommon.provider.Message;
import com.motorola.emailcommon.utility.Utility;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Writes one message as an .eml file, then stops itself when the save task ends. mSavingForService
 * picks the target and the follow-up. 0 saves to Downloads with a DownloadManager entry and a
 * toast, 1 saves to the temp dir and sends a print intent, and 2 saves to the tasks dir and sends
 * a taskify intent.
 */
public class EmlEmailSaver extends Service {
    private static final String TAG = EmlEmailSaver.class.getSimpleName();
    private static EmlEmailSaver sInstance = null;

    private String mSavedMsgSubject = null;
    private String mSavedMsgSender = null;
    private String mSavedMsgDate = null;

    // 0 - default (Downloads), 1 - print, 2 - taskify
    private int mSavingForService = 0;

    /**
     * True from onCreate until onDestroy.
     */
    public static boolean hasInstance() {
        return sInstance != null;
    }

    private static void setInstance(EmlEmailSaver instance) {
        sInstance = instance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setInstance(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setInstance(null);
        // Sent on every destroy, whether or not the save succeeded.
        sendBroadcast(new Intent("com.android.email.emlemailsaver.FINISHED"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "EmlEmailSaver service started.");

        // Without an intent or extras nothing is saved, and the service is not restarted after a
        // kill.
        if (intent != null) {
            Bundle intentArgs = intent.getExtras();
            if (intentArgs != null) {
                long messageId = intentArgs.getLong("message_id");
                // A value other than 1 or 2 behaves like 0, the Downloads path, everywhere it is
                // checked.
                mSavingForService = intentArgs.getInt("save_for_service", 0);

                new SaveEmailFile(messageId).execute();
            } else {
                return START_NOT_STICKY;
            }
        } else {
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    /**
     * Check if app to print is available on the system.
     *
     * @param ctx - the context.
     * @param mimeType - the type of the message to print.
     * @return true if app to print is available, false otherwise.
     */
    public static boolean isPrintAppAvailable(Context ctx, String mimeType) {
        Intent intent = new Intent("com.motorola.android.intent.action.PRINT");
        intent.setType(mimeType);

        return Utilities.isAppAvailable(ctx, intent);
    }

    /**
     * Check if the Taskify app is available on the system.
     *
     * @param ctx - the context.
     * @return true if it is available, false otherwise.
     */
    public static boolean isTaskifyAppAvailable(Context ctx) {
        Intent intent = new Intent("com.motorola.blur.tasks.ACTION_NEW_TASKIFY");

        return Utilities.isAppAvailable(ctx, intent);
    }

    public static boolean isCreateEventAppAvailable(Context ctx) {
        return Utilities.isAppAvailable(ctx, newCreateEventIntent());
    }

    /**
     * Send an Intent for printing a file.
     *
     * @param ctx - the context.
     * @param mimeType - the type of the file.
     * @param fileUri - the Uri of the file to print.
     */
    public static void sendPrintIntent(Context ctx, String mimeType, Uri fileUri) {
        Intent intent = new Intent("com.motorola.android.intent.action.PRINT");
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ctx.startActivity(intent);
    }

    /**
     * Send an Intent for creating a Task from a saved email file.
     *
     * @param ctx - the context.
     * @param subject - the email subject, shown in taskify as task title.
     * @param sender - the email sender.
     * @param timeStamp - the date of the email.
     * @param savedEmailUri - the Uri of the saved email file.
     */
    public static void sendAddAsTaskIntent(Context ctx, String subject, String sender,
            String timeStamp, Uri savedEmailUri) {
        StringBuilder descriptionBuilder = new StringBuilder();
        // The task description is the sender and the date on two lines. savedEmailUri must not be
        // null.
        descriptionBuilder.append(sender).append('\n').append(timeStamp);

        Intent intent = new Intent("com.motorola.blur.tasks.ACTION_NEW_TASKIFY");
        intent.putExtra("title", subject);
        intent.putExtra("uri", savedEmailUri.toString());
        intent.putExtra("description", descriptionBuilder.toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ctx.startActivity(intent);
    }

    public static Intent createEventIntent(Context ctx, ArrayList<String> emails, String eventTitle,
            String eventDescription) {
        Intent intent = newCreateEventIntent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Recipients go in as one space-separated string. The extra is left out when the list is
        // empty.
        String emailsString = getAddressesAsString(emails);
        if (emailsString != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, emailsString);
        }

        if (!TextUtils.isEmpty(eventTitle)) {
            intent.putExtra(Events.TITLE, eventTitle);
        }

        if (!TextUtils.isEmpty(eventDescription)) {
            intent.putExtra(Events.DESCRIPTION, eventDescription);
        }

        return intent;
    }

    private static String getAddressesAsString(ArrayList<String> addresses) {
        if (addresses.isEmpty()) {
            return null;
        } else {
            String[] emailArray = addresses.toArray(new String[addresses.size()]);
            StringBuilder myBuilder = new StringBuilder();
            for (int i = 0; i < emailArray.length; i++) {
                myBuilder.append(emailArray[i]);
                if (i != emailArray.length - 1) {
                    myBuilder.append(" ");
                }
            }
            return myBuilder.toString();
        }
    }

    private static Intent newCreateEventIntent() {
        return new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event");
    }

    /**
     * Process an email save request if email is saved for other application
     * service, if saving to the Downloads folder inform the user.
     *
     * @param savedFile - the file where the email is stored
     */
    private void processServiceActions(File savedFile) {
        // Runs on the main thread after a successful save. If no activity handles the print or
        // taskify intent, the error is only logged.
        Context ctx = getApplicationContext();
        try {
            switch (mSavingForService) {
                case 1:
                    sendPrintIntent(ctx, "message/rfc822", Uri.fromFile(savedFile));
                    break;

                case 2:
                    sendAddAsTaskIntent(ctx, mSavedMsgSubject, mSavedMsgSender, mSavedMsgDate,
                            Uri.fromFile(savedFile));
                    break;

                default:
                    Utility.showToast(ctx,
                            ctx.getString(R.string.motorola_saved_email_toast, savedFile.getName()));
                    break;
            }
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No activity to handle print service intent!");
        }
    }

    /**
     * Process a saving action if it's for the Downloads service, add it to
     * DownloadManager and notify user.
     */
    private void processDefaultServiceAction(File savedFile) {
        Context ctx = getApplicationContext();

        // Falls back to the file name when the sender has no personal name.
        String description = !TextUtils.isEmpty(mSavedMsgSender) ? ctx.getString(
                R.string.motorola_saved_email_description, mSavedMsgSender) : savedFile.getName();
        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // Marked scannable by the media scanner, and shown as a completed-download notification.
        dm.addCompletedDownload(savedFile.getName(), description, true, "message/rfc822",
            savedFile.getAbsolutePath(), savedFile.length(), true);
    }

    /**
     * Get saving directory based on the service it was selected for
     * PRINT - temp saving directory
     * TASKIFY - task saving directory
     * DEFAULT - Downloads directory
     *
     * @return - the directory for current service
     */
    private File getSavingDirectory() {
        return mSavingForService == 1 ?
                getTempSavingDirectory() : mSavingForService == 2 ?
                getTasksSavingDirectory() : getDownloadDirectory();
    }

    /**
     * @return - the Downloads directory on the SDCard (it's created if doesn't
     *         exists)
     */
    private static File getDownloadDirectory() {
        // mkdir creates one level only, so the external storage root must already exist. A failure
        // throws, and doInBackground's catch turns it into a failed save.
        File dldDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        if (!dldDir.exists()) {
            if (!dldDir.mkdir()) {
                throw new RuntimeException(TAG + "unable to create Download directory on SDCard!");
            }
        }

        return dldDir;
    }

    /**
     * @return - the Email directory on SDcard (it's created if doesn't exists)
     */
    private static File getEmailDirectory() {
        File emailDir = new File(Environment.getExternalStorageDirectory(), "Email");
        if (!emailDir.exists()) {
            if (!emailDir.mkdir()) {
                throw new RuntimeException(TAG + " unable to create Email directory on SDCard!");
            }
        }

        return emailDir;
    }

    /**
     *
     * @return - the Task saving directory (it's created if doesn't exists)
     */
    private static File getTasksSavingDirectory() {
        // getEmailDirectory runs first, so the parent exists before mkdir.
        File taskDir = new File(getEmailDirectory(), ".taskEmls");
        if (!taskDir.exists()) {
            if (!taskDir.mkdir()) {
                throw new RuntimeException(TAG + " unable to create Task saving directory on SDCard!");
            }
        }
        return taskDir;
    }

    /**
     * @return - the temporary directory used for saving (previously the
     *         existing emails there are deleted, it's created if doesn't
     *         exists)
     */
    public static File getTempSavingDirectory() {
        File tempDir = new File(getEmailDirectory(), ".tempEml");
        if (!tempDir.exists()) {
            if (!tempDir.mkdir()) {
                throw new RuntimeException(TAG + " unable to create Email temp directory on SDCard!");
            }
        }

        // Every call empties the temp directory, so each print save removes the file left by the
        // previous one. Failed deletes are ignored.
        File[] files = tempDir.listFiles();
        if (null != files) {
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        }
        return tempDir;
    }

    /**
     * Create a file for saving the email.
     *
     * @param subject - the subject of the email to be saved
     * @return - a file ready for saving email
     */
    private File createFileForSaving(String subject) {
        String ext = "eml";
        // Every non-word character becomes '_': "Re: Hi!" gives "Re__Hi_.eml". subject must not be
        // null.
        String fileName = String.format("%s.%s", subject.replaceAll("[^\\w]", "_").trim(),
                ext);

        int existingFileCounter = 0;
        // For print this call also deletes earlier temp files, and it can throw if a directory
        // cannot be created.
        File savingDir = getSavingDirectory();

        File file = new File(savingDir, fileName);
        StringBuilder fileNameBuffer;
        // A name collision adds a counter prefix to the base name, without stacking prefixes:
        // "1_Re__Hi_.eml", then "2_Re__Hi_.eml".
        while (file.exists()) {
            fileNameBuffer = new StringBuilder();
            existingFileCounter++;
            fileNameBuffer.append(existingFileCounter).append("_").append(fileName);
            file = new File(savingDir, fileNameBuffer.toString());
        }

        return file;
    }

    private class SaveEmailFile extends AsyncTask<Void, Void, Object[]> {

        private final long messageId;

        public SaveEmailFile(long msgId) {
            messageId = msgId;
        }

        @Override
        protected Object[] doInBackground(Void... args) {
            // -1 means no message. That case and a missing message both log and return null.
            if (messageId != -1) {
                Message message = Message.restoreMessageWithId(EmlEmailSaver.this, messageId);
                if (message != null) {
                    // A null, empty or whitespace-only subject becomes "Email". It is used as the
                    // file name and as the task title.
                    mSavedMsgSubject = message.mSubject != null && message.mSubject.length() != 0 &&
                            message.mSubject.trim().length() != 0 ? message.mSubject : "Email";

                    Address from = Address.unpackFirst(message.mFrom);
                    mSavedMsgSender = from != null ? from.getPersonal() : "";

                    // The date and the start toast happen only for taskify.
                    if (mSavingForService == 2) {
                        Context ctx = getApplicationContext();
                        mSavedMsgDate = DateUtils.getRelativeTimeSpanString(ctx,
                                message.mTimeStamp).toString();
                        Utility.showToast(ctx, ctx.getString(
                                R.string.motorola_add_as_task_toast, mSavedMsgSubject));
                    }
                    try {
                        File file = createFileForSaving(mSavedMsgSubject);
                        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                        boolean written = false;
                        try {
                            Rfc822Output.writeTo(EmlEmailSaver.this, messageId, out, false, true);
                            written = true;
                        } finally {
                            if (!written) {
                                file.delete();
                            }
                            out.close();
                        }

                        // The Downloads registration runs here on the background thread. Print and
                        // taskify follow later, in onPostExecute.
                        if (mSavingForService == 0) {
                            processDefaultServiceAction(file);
                        }

                        Object[] result = { file };
                        return result;
                    } catch (Throwable t) {
                        Log.e(TAG, "Unable to save email!");
                        return null;
                    }
                }
            }

            Log.e(TAG, "Unable to save email!");
            return null;
        }

        @Override
        protected void onPostExecute(Object[] result) {
            if (result != null) {
                processServiceActions((File) result[0]);
            } else {
                Log.e(TAG, "Error when saving email!");
            }

            // Stops the service after every save, successful or not. onDestroy then sends the
            // FINISHED broadcast.
            stopSelf();
        }
    }
}
