/*
 * Groups Exchange ActiveSync constants and static helpers: a date-time pattern for tasks, attendee
 * type codes, HTTP status checks in GlobalError, and FolderTypes. FolderTypes maps local mailbox
 * types to EAS folder type codes, and its predicates sort those codes by content kind. The helpers
 * only compare plain ints and read no shared state.
 */
package com.rentebex.eas;

public final class EasConstants {
	/**
	 * 'T' and 'Z' are quoted literals, so the Z is written as plain text and does not convert the
	 * time; the formatter's own time zone decides the value. Seconds carry three millisecond
	 * digits.
	 */
	public static String TASKS_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	/**
	 * EAS FolderSync Command Status
	 */
	public static final class FolderSyncCommandStatus {

	}

	/**
	 * EAS Sync Command Status
	 */
	public static final class SyncCommandStatus {

	}

	public static final class GeneralErrors {

	}

	public static final class GetItemEstimateCommandStatus {

	}

	/**
	 * EAS MeetingResponse Command Status
	 */
	public static final class MeetingResponseCommandStatus {

	}

	public static final class MoveCommandStatus {

	}

	public static final class GetOofCommandStatus {

	}

	public static final class SearchCommandStatus {

	}

	public static final class ItemOperationsCommandStatus {

	}

	public static final class GeneralKey {

	}

	public static final class ProvisionCommandStatus {

	}

	public static final class HttpResponseStatus {

	}

	public static final class EASGlobalErrorStatus {

		public static boolean isMailBoxQuotaError(int status) {
			return false;
		}

		public static boolean isProvisionError(int status) {
			return false;
		}

	}

	/**
	 * Checks on the HTTP status of a server response
	 */
	public static final class GlobalError {

		/**
		 * HTTP 507: mailbox quota exceeded
		 */
		public static boolean isMailBoxQuotaError(int status) {
			return status == 507;
		}

		/**
		 * HTTP 413: message submission too large
		 */
		public static boolean isMailSubmissionError(int status) {
			return status == 413;
		}

	}

	public static final class OofState {

	}

	public static final class AttendeeType {
		public static int TYPE_REQUIRED = 1;
		public static int TYPE_OPTIONAL = 2;
		public static int TYPE_RESOURCE = 3;
	}

	public static final class Command {

	}

	public static final class FolderTypes {

        /**
         * Maps a local mailbox type to the EAS folder type used when creating a folder; 0 if none applies.
         */
        public static int getUserCreateFolderType(int type) {
            // Worked cases: 70 gives 13, which isCalendarFolder accepts; 80 gives 14, which
            // isContactsFolder accepts; 71 gives 15, which isTasksFolder accepts.
            int folderType = 0;
            switch (type) {
                // Inputs 0 and 1 fall through to one case, and both give 12, which isMailFolder
                // accepts.
                case 0:
                case 1:
                    folderType = 12;
                    break;
                // 69 gives 1, which lies inside isMailFolder's 1 to 6 range.
                case 69:
                    folderType = 1;
                    break;
                case 70:
                    folderType = 13;
                    break;
                case 71:
                    folderType = 15;
                    break;
                case 80:
                    folderType = 14;
                    break;
                default:
                    break;
            }
            return folderType;
        }

        /** EAS folder types: generic, inbox, drafts, deleted, sent, outbox and user mail. */
        public static boolean isMailFolder(int type) {
            // Both bounds are inclusive: 1 and 6 pass, and 7 fails because it is a tasks code; 12
            // passes through the separate check.
            return (type >= 1 && type <= 6) || type == 12;
        }

        public static boolean isCalendarFolder(int type) {
            return type == 8 || type == 13;
        }

        public static boolean isContactsFolder(int type) {
            return type == 9 || type == 14;
        }

        public static boolean isTasksFolder(int type) {
            return type == 7 || type == 15;
        }

        public static boolean isNotesFolder(int type) {
            // Each kind accepts exactly two codes. getUserCreateFolderType never returns 17, 7, 8,
            // 9 or 10, so those codes can only come from elsewhere.
            return type == 10 || type == 17;
        }
	}

	public static final class FolderKinds {

	}

	public static final class NotificationIds {

	}

	public static final class FetchStatus {

	}
}
