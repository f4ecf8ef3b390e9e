/*
 * Serializes every Account row, along with the HostAuth rows its hostAuthKeyRecv and
 * hostAuthKeySend columns point to, into one JSON array string kept in a private SharedPreferences
 * file, and rebuilds those rows from that string. backup walks the Account cursor and turns each
 * row into a JSON object through toJson, nesting the two HostAuth objects under recv and send.
 * restoreAccountsIfNeeded acts only when a saved string exists and the provider reports zero
 * accounts. It inserts each HostAuth first, so the new id can be written into the account's key
 * columns before the account itself is inserted. Both public methods are static synchronized, so a
 * backup and a restore do not interleave.
 */
package com.android.email.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a copy of the accounts and their HostAuths outside the provider's database, so that they
 * can be put back when the database has been lost and is created anew.
 */
public class AccountBackupRestore {
    private static final String TAG = "AccountBackupRestore";
    private static final String PREFS = "AccountBackup";
    private static final String KEY = "accounts";
    private static final String[] HOST_AUTH_PROJECTION;
    static {
        // Copies HostAuth.CONTENT_PROJECTION and appends authMethod as one extra final entry, so a
        // backup also carries that column; for a projection of n entries, authMethod sits at index
        // n.
        HOST_AUTH_PROJECTION = new String[HostAuth.CONTENT_PROJECTION.length + 1];
        System.arraycopy(HostAuth.CONTENT_PROJECTION, 0, HOST_AUTH_PROJECTION, 0,
                HostAuth.CONTENT_PROJECTION.length);
        HOST_AUTH_PROJECTION[HostAuth.CONTENT_PROJECTION.length] = "authMethod";
    }

    /** Saves all accounts, each with its receive and send HostAuth rows. */
    public static synchronized void backup(Context context) {
        ContentResolver resolver = context.getContentResolver();
        JSONArray accounts = new JSONArray();
        // The null projection reads every Account column, so each non-null column becomes a key in
        // the account's JSON object.
        Cursor c = resolver.query(Account.CONTENT_URI, null, null, null, null);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                JSONObject account = toJson(c);
                // optLong gives 0 when the key is absent, which happens when toJson skipped a null
                // column. hostAuth then returns null, and put with a null value leaves the key
                // out.
                account.put("recv", hostAuth(resolver, account.optLong("hostAuthKeyRecv")));
                account.put("send", hostAuth(resolver, account.optLong("hostAuthKeySend")));
                accounts.put(account);
            }
        } catch (JSONException e) {
            // Returning before the preferences write leaves the previously saved backup in place;
            // the finally still closes the cursor.
            Log.w(TAG, "backup failed " + e);
            return;
        } finally {
            c.close();
        }
        // The whole array replaces the previous value under the one key, and apply writes it in
        // the background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY, accounts.toString()).apply();
    }

    /**
     * Puts the saved accounts back when the provider has none, as after its database was
     * created anew. Returns the number of accounts restored.
     */
    public static synchronized int restoreAccountsIfNeeded(Context context) {
        String saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, null);
        ContentResolver resolver = context.getContentResolver();
        // Restoring only into an empty Account table keeps a restore from adding a second copy of
        // accounts that are already there.
        if (saved == null || EmailContent.count(context, Account.CONTENT_URI, null, null) > 0) {
            return 0;
        }
        try {
            JSONArray accounts = new JSONArray(saved);
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                // _id is left out so the provider assigns a new id. recv and send are nested
                // objects, not columns. policyKey is also dropped, since the backup holds no
                // Policy rows for it to point at.
                ContentValues cv = toValues(account, "recv", "send", "_id", "policyKey");
                // insert returns 0 for a missing nested object, so an account saved without a send
                // HostAuth is restored with key 0, the same value backup reads as none.
                cv.put("hostAuthKeyRecv", insert(resolver, account.optJSONObject("recv")));
                cv.put("hostAuthKeySend", insert(resolver, account.optJSONObject("send")));
                resolver.insert(Account.CONTENT_URI, cv);
            }
            // This line is reached only when every entry parsed. A JSON error partway through
            // returns 0, while the accounts inserted before it stay in the provider.
            return accounts.length();
        } catch (JSONException e) {
            Log.w(TAG, "restore failed " + e);
            return 0;
        }
    }

    /**
     * Reads one HostAuth row by id as a JSON object. Id 0 means the account has no such row and
     * yields null, and so does an id whose row is gone.
     */
    private static JSONObject hostAuth(ContentResolver resolver, long id) throws JSONException {
        if (id == 0) {
            return null;
        }
        Cursor c = resolver.query(ContentUris.withAppendedId(HostAuth.CONTENT_URI, id),
                HOST_AUTH_PROJECTION, null, null, null);
        try {
            return c != null && c.moveToFirst() ? toJson(c) : null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Inserts a saved HostAuth without its old _id and returns the id the provider assigned,
     * parsed from the returned content URI; null input gives 0.
     */
    private static long insert(ContentResolver resolver, JSONObject hostAuth) throws JSONException {
        if (hostAuth == null) {
            return 0;
        }
        Uri uri = resolver.insert(HostAuth.CONTENT_URI, toValues(hostAuth, "_id"));
        return ContentUris.parseId(uri);
    }

    /**
     * Copies each non-null column of the cursor's current row under its column name. Integer
     * columns go in as Long and every other type through getString, so restore can tell numbers
     * from text.
     */
    private static JSONObject toJson(Cursor c) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < c.getColumnCount(); i++) {
            if (!c.isNull(i)) {
                o.put(c.getColumnName(i), c.getType(i) == Cursor.FIELD_TYPE_INTEGER
                        ? (Object) c.getLong(i) : c.getString(i));
            }
        }
        return o;
    }

    /**
     * Builds ContentValues from every key not named in skip. Numbers are stored as long, which is
     * how toJson saved integer columns, and anything else as its string form.
     */
    private static ContentValues toValues(JSONObject o, String... skip) throws JSONException {
        ContentValues cv = new ContentValues();
        JSONArray names = o.names();
        // The label lets a name found in skip continue straight to the next key instead of only
        // leaving the inner loop.
        outer:
        for (int i = 0; names != null && i < names.length(); i++) {
            String name = names.getString(i);
            for (String s : skip) {
                if (s.equals(name)) continue outer;
            }
            Object value = o.get(name);
            if (value instanceof Number) {
                cv.put(name, ((Number) value).longValue());
            } else {
                cv.put(name, value.toString());
            }
        }
        return cv;
    }
}
