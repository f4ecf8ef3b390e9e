/*
 * Holds content URIs for events, folders, tags, tag associations, alerts and widgets, all under a
 * single provider authority. The column interfaces declare nothing, so the classes mainly carry
 * URIs and BaseColumns. Events also holds a time-zone offset read once from the default zone when
 * the class loads.
 */
package android.provider;

import android.net.Uri;

import java.util.TimeZone;

public final class VendorEasTasks {

    /**
     * Private constructor keeps this holder of constants from being instantiated.
     */
    private VendorEasTasks() {}

    /**
     * Protected, so outside this package it is reached through FolderColumns, which extends it.
     */
    protected interface SyncColumns
    {
    }

    public interface FolderColumns extends SyncColumns
    {
    }


    public interface SyncType
    {
    }

    public interface EventsColumns
    {
    }

    public interface AlertsColumns
    {
    }

    public interface TagsColumns
    {
    }

    public interface AssociationsColumns
    {
    }

    /**
     * Implements both EventsColumns and FolderColumns, so each event row type also carries the
     * folder column contract.
     */
    public static final class Events implements BaseColumns, EventsColumns, FolderColumns
    {  
        /**
         * getRawOffset gives the zone's standard offset without daylight saving; it is read once
         * at class load and, being non-final, can be reassigned later.
         */
        public static long OFFSET_TIME_IN_MILLSECONDS =
            TimeZone.getDefault().getRawOffset();

        public static final Uri CONTENT_URI = Uri.parse("content://com.motorola.blur.tasks.provider/events");

        /**
         * The tagged_events path sits beside events and is a separate URI from CONTENT_URI.
         */
        public static final Uri TAGGED_CONTENT_URI = Uri.parse("content://com.motorola.blur.tasks.provider/tagged_events");

        private Events() {}
    }

    public static final class Folders implements BaseColumns, FolderColumns
    {
        public static final Uri CONTENT_URI = Uri.parse("content://com.motorola.blur.tasks.provider/folders");
    }
    
    public static final class Tags implements BaseColumns, TagsColumns
    {
        public static final Uri CONTENT_URI = Uri.parse("content://com.motorola.blur.tasks.provider/tags");
    }

    /**
     * Combines association columns with tag columns.
     */
    public static final class Associations implements BaseColumns, AssociationsColumns, TagsColumns
    {
        public static final Uri CONTENT_URI = Uri.parse("content://com.motorola.blur.tasks.provider/associations");
    }

    /**
     * Alerts implement the event and folder column interfaces as well as their own.
     */
    public static final class Alerts implements BaseColumns, AlertsColumns, EventsColumns, FolderColumns
    {
        public static final Uri CONTENT_URI = Uri.parse("content://com.motorola.blur.tasks.provider/alerts");
    }
    public static final class Widgets implements BaseColumns
    {
        public static final Uri CONTENT_URI = Uri.parse("content://com.motorola.blur.tasks.provider/widgets");
    }
}
