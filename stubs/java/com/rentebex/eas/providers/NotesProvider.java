/*
 * Stands for the notes provider of the device's notes app (authority
 * com.rentebex.eas.providers.notes, see android.provider.EasNotes), which the EAS engine's
 * NotesJobSyncAdapter fills: notes folders and notes. Only the columns the engine uses. Test
 * stand-in.
 */
package com.rentebex.eas.providers;

import com.rentebex.eas.stub.TableProvider;

public class NotesProvider extends TableProvider {
    public NotesProvider() {
        super("SERVER", "sync_dirty",
                "folders (_id integer primary key, account_name text, account_type text, folder_id text,"
                        + " parent_id text, display_name text, color integer, folder_type integer,"
                        + " folder_kind integer, auto_sync integer, sync_key text)",
                "notes (_id integer primary key, account_name text, account_type text, item_id text,"
                        + " folder_id text, subject text, last_modified_date integer, categories text,"
                        + " body text, body_type integer, native_body_type integer,"
                        + " body_truncated integer, estimated_size integer,"
                        + " sync_dirty integer default 0, is_deleted integer default 0)");
    }
}
