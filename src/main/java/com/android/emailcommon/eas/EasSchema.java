/*
 * Collects content URIs and projection column lists for the tasks, GAL and shared-resource
 * providers, grouped into nested classes that implement empty column interfaces. Callers such as
 * Utility read these constants directly, and no state or behaviour lives here.
 */
package com.android.emailcommon.eas;

import android.net.Uri;

public class EasSchema {

	/**
	 * Utility.hasTasksProvider asks the resolver for this URI's MIME type to decide whether a
	 * tasks provider is installed.
	 */
	public static final Uri TASKS_CONTENT_URI = Uri.parse("content://com.motorola.blur.tasks.provider/events");
	
	public static final class GAL implements GalColumns {
		/**
		 * Three columns: the id, a display name and a data column.
		 */
		public static final String[] GAL_PROJECTION = { "_id",
				"displayName", "data" };
		/**
		 * Starts with the same three columns as GAL_PROJECTION and adds nine more, for twelve in
		 * all.
		 */
		public static final String[] GAL_DEFAULT_PROJECTION = { "_id",
				"displayName", "data", "alias", "company", "first_name", "home_phone",
				"mobile_phone", "last_name", "office", "phone", "title" };

		/**
		 * The GAL URIs below share one authority and differ only in their final path segment,
		 * which selects the query variant.
		 */
		public static final Uri GAL_URI = Uri
				.parse("content://com.rentebex.eas.provider/gal/");
		public static final Uri GAL_WITH_RANGE_URI = Uri
				.parse("content://com.rentebex.eas.provider/gal_with_range/");

		public static final Uri GAL_WITH_DEFAULT_ACCOUNT_URI = Uri
				.parse("content://com.rentebex.eas.provider/gal_with_default_account/");

		public static final Uri GAL_WITH_DB_URI = Uri
				.parse("content://com.rentebex.eas.provider/gal_db/");

		public static final Uri GAL_WITH_DB_AND_RANGE_URI = Uri
				.parse("content://com.rentebex.eas.provider/gal_db_with_range/");

		public static final Uri DELETE_GAL_DB = Uri
				.parse("content://com.rentebex.eas.provider/delete_gal/");

		public static interface Searcher {
		}
	}
	
	public static final class SharedResources implements SharedResourcesColumns {
		
		public static final Uri CONTENT_URI = Uri.parse("content://com.rentebex.eas.providers.sharedresources/shared_resources");
	}
	
	public static final class SharedResourcesFolder implements SharedResourcesFolderColumns {

		public static final Uri CONTENT_URI = Uri.parse("content://com.rentebex.eas.providers.sharedresources/shared_resources_folder");
	}

	/**
	 * The column interfaces declare no constants, so the classes that implement them inherit
	 * nothing from them.
	 */
	public static interface GalColumns {

	}

	public static interface EventlogColumns {

	}

	public static interface SharedResourcesFolderColumns {

	}

	public static interface SharedResourcesColumns {

	}
}
