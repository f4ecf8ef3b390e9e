/*
 * Holds content URIs for a task table and a task-folder table under one provider authority. The
 * task class exposes its base URI plus two variants that the provider can tell apart by query
 * parameter or path.
 */
package android.provider;

import android.net.Uri;

public final class EasTasks {
	public interface TasksColumns {
	}

	public static final class Tasks implements BaseColumns, TasksColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://com.rentebex.eas.providers.tasks/tasks");

		/**
		 * Same path as CONTENT_URI, marked by the SERVER=1 query parameter.
		 */
		public static final Uri CONTENT_SERVER_URI = Uri.parse("content://com.rentebex.eas.providers.tasks/tasks?SERVER=1");

		/**
		 * Adds a schedule_alarm segment under the tasks path instead of a query parameter.
		 */
		public static final Uri CONTENT_SCHEDULE_ALARM_URI = Uri.parse("content://com.rentebex.eas.providers.tasks/tasks/schedule_alarm");
	}

	public interface FoldersColumns {
	}

	public static final class Folders implements BaseColumns, FoldersColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://com.rentebex.eas.providers.tasks/folders");
	}
}
