/*
 * Holds content URIs for a shared-resource folder table and a shared-resource table under one
 * content provider authority. Each table class pairs the platform's BaseColumns with a column
 * interface that declares nothing.
 */
package android.provider;

import android.net.Uri;

public class EasSharedResources {
   
	public interface SharedResourcesFolderColumns {
	}

	public static final class SharedResourcesFolder implements BaseColumns, SharedResourcesFolderColumns {
		
		/**
		 * Both URIs here share the same authority and differ only in the final path segment.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://com.rentebex.eas.providers.sharedresources/shared_resources_folder");
		
	}
	
	public interface SharedResourcesColumns {
	}

	public static final class SharedResources implements BaseColumns, SharedResourcesColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://com.rentebex.eas.providers.sharedresources/shared_resources");
	}
}
