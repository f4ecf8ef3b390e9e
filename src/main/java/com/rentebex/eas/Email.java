/*
 * Extends Application with attachment MIME type lists, a mailbox sync filter and static logging
 * helpers that forward to LogWriter. The e and w helpers log only when Eas.EVENT_LOG is set and a
 * context is given. The i and d helpers need only a context. mailboxLog and accountLog pass
 * through i, using the account's email address as the tag.
 */
package com.rentebex.eas;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;

public class Email extends Application {
	public static boolean DEBUG = false;
	public static boolean DEBUG_SENSITIVE = false;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Sending from an intent accepts any type, while the send UI offers only image and video
	 * patterns.
	 */
	public static final String[] ACCEPTABLE_ATTACHMENT_SEND_INTENT_TYPES = new String[] { "*/*" };

	public static final String[] ACCEPTABLE_ATTACHMENT_SEND_UI_TYPES = new String[] { "image/*", "video/*" };

	public static final String[] ACCEPTABLE_ATTACHMENT_VIEW_TYPES = new String[] { "*/*" };

	/**
	 * Empty arrays, so they list no types.
	 */
	public static final String[] UNACCEPTABLE_ATTACHMENT_VIEW_TYPES = new String[0];

	public static final String[] ACCEPTABLE_ATTACHMENT_DOWNLOAD_TYPES = new String[] { "image/*" };

	public static final String[] UNACCEPTABLE_ATTACHMENT_DOWNLOAD_TYPES = new String[0];

	/**
	 * Every mailbox syncs except the contacts-type mailbox named "Suggested Contacts".
	 */
	public static boolean isSyncableMailbox(Mailbox mailbox) {
		// A null mailbox, or one with no display name, counts as syncable. The name match ignores
		// case, so a type-80 mailbox named "suggested contacts" is also skipped.
		return mailbox == null || TextUtils.isEmpty(mailbox.mDisplayName) || mailbox.mType != 80
				|| !"Suggested Contacts".equalsIgnoreCase(mailbox.mDisplayName);
	}

	public static void e(Context context, String tag, String string) {
		if (Eas.EVENT_LOG && context != null) {
			LogWriter.e(tag, string);
		}

	}

	public static void w(Context context, String tag, String message) {
		if (Eas.EVENT_LOG && context != null) {
			LogWriter.w(tag, message);
		}
	}

	/**
	 * Unlike e and w, this ignores Eas.EVENT_LOG and only needs a non-null context.
	 */
	public static void i(Context context, String tag, String message) {
		if (context != null) {
			LogWriter.i(tag, message);
		}
	}

	public static void d(Context context, String tag, String message) {
		if (context != null) {
			LogWriter.d(tag, message);
		}
	}

	/**
	 * Logs at info level with no context check.
	 */
	public static void log(String tag, String message) {
		LogWriter.i(tag, message);
	}

	public static void errorLog(Context context, String tag, String message, Exception e) {
		if (context != null) {
			LogWriter.errorLog(context, tag, message, e);
		}
	}

	/**
	 * Nothing is logged if the account or mailbox is null, or, through i, if the context is null.
	 */
	public static void mailboxLog(Context context, Account account, Mailbox box, String message) {
		if (account != null && box != null) {
			i(context, account.mEmailAddress, message + ", mailbox :" + box.mDisplayName);
		}
	}

	public static void accountLog(Context context, Account account, String message) {
		if (account != null) {
			i(context, account.mEmailAddress, message);
		}
	}

}
