/*
 * Declares the contract for a notes content provider: its authority, the column names of its
 * folder and note tables, their MIME types and the content URIs clients pass to a ContentResolver.
 * Folders and Notes each merge their column interface with BaseColumns, so one class holds every
 * column name for its table. Each content URI is built once, in a static initializer, from the
 * shared AUTHORITY and the class's PATH. The classes hold only constants and keep no state.
 */
package android.provider;

import android.net.Uri;

public class EasNotes {

    /**
     * Both CONTENT_URI values and CONTENT_SERVER_URI are built from this value, so changing it
     * changes every URI clients use and it must match the authority the provider registers.
     */
    public static final String AUTHORITY = "com.rentebex.eas.providers.notes";

    /**
     * Parameter key used for SERVER type operations.
     */
    public static final String CALLER_IS_SYNCADAPTER = "SERVER";

    public EasNotes() {
    }

    public static interface FoldersColumns {

        public static final String PARENT_ID = "parent_id";

        public static final String ACCOUNT_NAME = "account_name";

        public static final String ACCOUNT_TYPE = "account_type";

        public static final String FOLDER_ID = "folder_id";

        public static final String DISPLAY_NAME = "display_name";

        public static final String COLOR = "color";

        public static final String SYNC_KEY = "sync_key";

        public static final String TYPE = "folder_type";

        public static final String ATTEMPT_DATE = "attempt_date";

        public static final String SYNC_DATE = "sync_date";

        public static final String SYNC_MARK = "sync_mark";

        public static final String SYNC_DIRTY = "sync_dirty";

        public static final String FILTER_DIRTY = "filter_dirty";

        public static final String UNREAD_COUNT = "unread_count";

        public static final String AUTO_SYNC = "auto_sync";

        public static final String KIND = "folder_kind";

        public static final String RINGTONE_URI = "ringtone_uri";

    }

    public static interface NotesColumns {

        public static final String ACCOUNT_NAME = "account_name";

        public static final String ACCOUNT_TYPE = "account_type";

        public static final String ITEM_ID = "item_id";

        public static final String FOLDER_ID = "folder_id";

        /**
         * Kept apart from FOLDER_ID, which both tables use under the same name.
         */
        public static final String FOLDER_ROWID = "folder_rowid";

        public static final String MESSAGE_CLASS = "message_class";

        public static final String SUBJECT = "subject";

        public static final String LAST_MODIFIED_DATE = "last_modified_date";

        public static final String CATEGORIES = "categories";

        public static final String CATEGORIES_INDEX = "categories_index";

        public static final String IS_DELETED = "is_deleted";

        public static final String BODY_TYPE = "body_type";

        public static final String NATIVE_BODY_TYPE = "native_body_type";

        public static final String BODY_TRUNCATED = "body_truncated";

        public static final String ESTIMATED_SIZE = "estimated_size";

        public static final String BODY = "body";

        public static final String SYNC_DIRTY = "sync_dirty";

    }

    /**
     * Implementing BaseColumns adds the standard _ID and _COUNT names next to the folder columns.
     */
    public static final class Folders implements FoldersColumns, BaseColumns {

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.rentebex.eas.providers.notes.folders";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.rentebex.eas.providers.notes.folders";

        public static final Uri CONTENT_URI;

        public static final String PATH = "folders";

        static {
            CONTENT_URI = Uri.parse((new StringBuilder()).append("content://").append(
                    EasNotes.AUTHORITY).append("/").append(PATH).toString());
        }

        public Folders() {
        }
    }

    public static final class Notes implements NotesColumns, BaseColumns {

        public static final Uri CONTENT_URI;

        public static final Uri CONTENT_SERVER_URI;

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.rentebex.eas.providers.notes.notes";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.rentebex.eas.providers.notes.notes";

        public static final String PATH = "notes";

        /**
         * The three fetch-state values 0, 1 and 2 are distinct, so each state can be told apart.
         */
        public static final int WHOLE_FETCHED = 0;

        public static final int NOT_FETCHED = 1;

        public static final int NOW_FETCHING = 2;

        /**
         * The body format codes run from 1 to 4 and none of them is 0.
         */
        public static final int PLAIN_TEXT = 1;

        public static final int HTML = 2;

        public static final int RTF = 3;

        public static final int MIME = 4;

        public static final int DEFAULT_BODY_TRUNCATED = 1;

        /**
         * Equal to PLAIN_TEXT, so the default body type is plain text.
         */
        public static final int DEFAULT_BODY_TYPE = 1;

        static {
            CONTENT_URI = Uri
                    .parse((new StringBuilder()).append("content://").append(AUTHORITY).append("/")
                            .append(PATH).toString());
            CONTENT_SERVER_URI = Uri
                    .parse((new StringBuilder()).append("content://").append(AUTHORITY).append("/")
                            .append(PATH).append("?").append(CALLER_IS_SYNCADAPTER).append("=1")
                            .toString());
        }

        public Notes() {
        }
    }

}
