/*
 * Stores the mail app's UI settings in one private SharedPreferences file: the
 * non-EAS-accounts-removed flag, the message list line count, swipe gesture availability and
 * actions, a first-time tip flag, a renamed folder name, message arrangement, app theme and a
 * signature. One process-wide instance, built from the application context, wraps the file. Each
 * getter supplies its own default when the key is missing, and each setter writes through apply().
 * Gesture and theme values are stored as strings and turned back into the GestureAction and
 * EmailThemes enums on read, which fall back to NOOP or INVALID for unknown text.
 */
package com.motorola.email;

import android.content.Context;
import android.content.SharedPreferences;

import com.motorola.email.activity.MessageArrangement;
import com.motorola.email.activity.MessageListGestureListener;
import com.motorola.email.utils.Utilities;
import com.motorola.emailcommon.provider.Mailbox;

public class MotorolaPreferences {

    private static final String SHARED_PREFERENCES_NAME = "MotorolaMail.Main";
    private static final String NON_EAS_ACCOUNT_REMOVED_NOTIFICATION = "nonEasAccountsRemoved";
    private static final String NUMBER_OF_LINES = "numberOfLines";
    private static final String GESTURES_AVAILABILITY = "gestures_settings_availability";
    private static final String GESTURES_RIGHT_TO_LEFT = "gestures_settings_right_to_left";
    private static final String GESTURES_LEFT_TO_RIGHT = "gestures_settings_left_to_right";
    private static final String SHOW_EMAIL_LIST_GESTURES_TIP_FIRST_TIME = "show_gestures_first_time_dialog";
    private static final String FOLDER_NAME_CHANGED = "folder_name_changed";
    private static final String MESSAGE_ARRANGEMENT = "messageArrangement";
    private static final String APP_THEME = "motorolaAppTheme";
    private static final String FLEX_DEFAULT_EMAIL_SIGNATURE = "flex_default_email_signature";

    private static MotorolaPreferences sPreferences = null;
    private final Context mContext;
    private final SharedPreferences mSharedPreferences;

    private MotorolaPreferences(Context context) {
        // The application context is kept so the long-lived singleton does not hold on to an
        // Activity.
        mContext = context.getApplicationContext();
        mSharedPreferences = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; later calls ignore the
     * context argument.
     */
    public static synchronized MotorolaPreferences getPreferences(Context context) {
        if(sPreferences == null) {
            sPreferences = new MotorolaPreferences(context.getApplicationContext());
        }
        return sPreferences;
    }
    
    public boolean shouldNotifyNonEasAccountsRemoved() {
        return mSharedPreferences.getBoolean(NON_EAS_ACCOUNT_REMOVED_NOTIFICATION, false);
    }
    
    public void setNonEasAccountRemovedNotificationRequired(boolean value) {
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // getter called right after already sees the new value.
        mSharedPreferences.edit().putBoolean(NON_EAS_ACCOUNT_REMOVED_NOTIFICATION, value).apply();
    }
    
    public int getNumberOfLines() {
        // The default is three lines until setNumberOfLines stores another value.
        return mSharedPreferences.getInt(NUMBER_OF_LINES, 3);
    }
    
    public void setNumberOfLines(int value) {
        mSharedPreferences.edit().putInt(NUMBER_OF_LINES, value).apply();
    }

    public boolean isGesturesAvailable() {
        return mSharedPreferences.getBoolean(GESTURES_AVAILABILITY, true);
    }

    public void setGesturesAvailability(boolean value) {
        mSharedPreferences.edit().putBoolean(GESTURES_AVAILABILITY, value).apply();
    }

    /**
     * Only the two horizontal flings have a stored action; every other gesture maps to NOOP.
     */
    public GestureAction getGestureAction(MessageListGestureListener.Gesture gesture) {
        GestureAction result = GestureAction.NOOP;
        switch (gesture) {
            case FLING_LEFT_TO_RIGHT:
                result = getGesturesLeftToRight();
                break;
            case FLING_RIGHT_TO_LEFT:
                result = getGesturesRightToLeft();
                break;
        }
        return result;
    }

    public GestureAction getGesturesRightToLeft() {
        // With nothing stored, a right-to-left swipe toggles read state; a stored string that
        // names no action parses to NOOP.
        return GestureAction.parseAction(mSharedPreferences.getString(GESTURES_RIGHT_TO_LEFT, GestureAction.TOGGLE_READ.getStringValue()));
    }

    /**
     * Expects a GestureAction string such as TOGGLE_FLAG.getStringValue(); other text is stored as
     * given but reads back as NOOP.
     */
    public void setGesturesRightToLeft(String value) {
        mSharedPreferences.edit().putString(GESTURES_RIGHT_TO_LEFT, value).apply();
    }

    public GestureAction getGesturesLeftToRight() {
        return GestureAction.parseAction(mSharedPreferences.getString(GESTURES_LEFT_TO_RIGHT, GestureAction.NOOP.getStringValue()));
    }

    public void setGesturesLeftToRight(String value) {
        mSharedPreferences.edit().putString(GESTURES_LEFT_TO_RIGHT, value).apply();
    }
    
    public boolean shouldShowEmailListGesturesTipFirstTime() {
        return mSharedPreferences.getBoolean(SHOW_EMAIL_LIST_GESTURES_TIP_FIRST_TIME, true);
    }

    public void disableShowEmailListGesturesTipFirstTime() {
        mSharedPreferences.edit().putBoolean(SHOW_EMAIL_LIST_GESTURES_TIP_FIRST_TIME, false).apply();
    }

    public String getFolderNameChanged() {
        return mSharedPreferences.getString(FOLDER_NAME_CHANGED, null);
    }

    public void setFolderNameChanged(String name) {
        mSharedPreferences.edit().putString(FOLDER_NAME_CHANGED, name).apply();
    }
    
    public void cleanFolderNameChanged() {
        // Putting a null string removes the key in SharedPreferences, so getFolderNameChanged
        // returns its null default afterwards.
        mSharedPreferences.edit().putString(FOLDER_NAME_CHANGED, null).apply();
    }

    public MessageArrangement getMsgArrangementPreference() {
        // valueOf throws IllegalArgumentException if the stored text is not a MessageArrangement
        // constant name; setMsgArrangementPreference stores name(), so values it writes
        // round-trip.
        return MessageArrangement.valueOf(mSharedPreferences
                .getString(MESSAGE_ARRANGEMENT, MessageArrangement.MESSAGES.name()));
    }
    
    public MessageArrangement getMsgArrangementPreference(long accountId, long mailboxId) {
        // Where Mailbox.shouldUseDefaultMsgArrangement is true for this account and mailbox,
        // MESSAGES is returned whatever the user chose.
        if (Mailbox.shouldUseDefaultMsgArrangement(mContext, accountId, mailboxId)) {
            return MessageArrangement.MESSAGES;
        }
        return getMsgArrangementPreference();
    }

    public void setMsgArrangementPreference(MessageArrangement value) {
        mSharedPreferences.edit().putString(MESSAGE_ARRANGEMENT, value.name()).apply();
    }

    public EmailThemes getCurrentTheme() {
        // Utilities supplies the default theme string when none is stored; any text other than
        // "DARK" or "LIGHT" parses to INVALID.
        return EmailThemes.parseAction(mSharedPreferences.getString(APP_THEME, Utilities.getDefaultEmailTheme(mContext)));
    }

    public void setAppTheme(String value) {
        mSharedPreferences.edit().putString(APP_THEME, value).apply();
    }
    
    public String getFlexDefaultSignature(String defaultSignature) {
        // Returns the caller's defaultSignature when the key is absent.
        return mSharedPreferences.getString(FLEX_DEFAULT_EMAIL_SIGNATURE, defaultSignature);
    }
    
    /**
     * Each constant's string value equals its name, and that string is what the gesture keys hold.
     */
    public enum GestureAction {
        NOOP ("NOOP"),
        DELETE ("DELETE"),
        TOGGLE_READ ("TOGGLE_READ"),
        TOGGLE_FLAG ("TOGGLE_FLAG"),
        MOVE ("MOVE");

        String mAction;
        private GestureAction(String action) {
            mAction = action;
        }

        public String getStringValue() {
            return mAction;
        }

        public static GestureAction parseAction(String value) {
            // Checks each constant in turn, so unknown text yields NOOP, the same as an explicit
            // "NOOP".
            return value.equals(NOOP.getStringValue()) ? NOOP :
                   value.equals(DELETE.getStringValue()) ? DELETE :
                   value.equals(TOGGLE_READ.getStringValue()) ? TOGGLE_READ :
                   value.equals(TOGGLE_FLAG.getStringValue()) ? TOGGLE_FLAG :
                   value.equals(MOVE.getStringValue()) ? MOVE : NOOP;
        }
    }

    public enum EmailThemes {
        LIGHT ("LIGHT"),
        DARK ("DARK"),
        INVALID ("INVALID");
        
        String mAction;
        private EmailThemes(String action) {
            mAction = action;
        }

        public String getStringValue() {
            return mAction;
        }

        public static EmailThemes parseAction(String value) {
            // The match is exact and case-sensitive, so "dark" gives INVALID.
            return value.equals(DARK.getStringValue()) ? DARK :
                   value.equals(LIGHT.getStringValue()) ? LIGHT : INVALID;
        }

    }
}
