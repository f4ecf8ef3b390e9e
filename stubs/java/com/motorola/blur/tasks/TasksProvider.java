/*
 * Stands for the tasks provider of the device's tasks app (authority
 * com.motorola.blur.tasks.provider, see android.provider.VendorEasTasks), which the EAS engine's
 * TasksJobSyncAdapter fills: folders, events (the tasks), tags and their associations. Only the
 * columns the engine uses; a task reads the account of its folder, a link the name of its tag.
 * Test stand-in.
 */
package com.motorola.blur.tasks;

import com.rentebex.eas.stub.TableProvider;

public class TasksProvider extends TableProvider {
    public TasksProvider() {
        super("caller_is_syncadapter", "_sync_dirty",
                "folders (_id integer primary key, account_name text, account_type text, _sync_id text,"
                        + " displayName text, color integer, sync_type integer, sync_state integer,"
                        + " selected integer, _sync_local_id text)",
                "events (_id integer primary key, folder_id integer, _sync_id text,"
                        + " _sync_dirty integer default 0, deleted integer default 0, title text,"
                        + " description text, is_completed text default '0', completed_date integer,"
                        + " start_date integer, end_date integer, utc_start integer, utc_end integer,"
                        + " timezone text, priority integer, reminder_status integer,"
                        + " reminder_time integer, rtf blob, sensitivity text, rrule text, rstart integer,"
                        + " regenerate integer default 0, deadoccur integer default 0)",
                "tags (_id integer primary key, account_name text, account_type text, name text,"
                        + " is_untagged integer default 0)",
                "associations (_id integer primary key, event_id integer, tag_id integer)");
    }

    @Override
    protected String source(String table) {
        if (table.equals("events")) {
            return "(select events.*, account_name, account_type from events"
                    + " left join folders on folder_id=folders._id) events";
        }
        if (table.equals("associations")) {
            return "(select associations.*, name, is_untagged from associations"
                    + " join tags on tag_id=tags._id) associations";
        }
        return table;
    }
}
