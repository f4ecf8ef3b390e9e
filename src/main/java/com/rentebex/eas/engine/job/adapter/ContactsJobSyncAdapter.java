/*
 * Keeps one Exchange ActiveSync contacts folder and the account's raw contacts in the platform
 * contacts provider in step, and keeps each folder's contact group in step with the folder list.
 * Before a sync request is built, onCommandPrepare clears the id lists, and the three get*ItemList
 * methods read the folder's new, dirty and deleted raw contacts. They turn each contact into EAS
 * data through localChange and record the row ids. The server's reply is parsed by
 * EasContactsSyncParser, which queues provider operations in one list. Its commit adds the
 * dirty-flag clears and final deletes for the recorded ids and runs everything as one batch.
 * ContactsFolderOperations maps EAS contacts folders to contact groups and can rebuild those
 * groups from the stored mailboxes.
 */
package com.rentebex.eas.engine.job.adapter;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.AccountServiceProxy;
import com.rentebex.eas.engine.EasSyncService;
import com.rentebex.eas.engine.protocol.namespace.AirSync.AddElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.ApplicationDataElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.ChangeElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.DeleteElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.SoftDeleteElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.StatusElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.SyncElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.ChildElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.ChildrenElement;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Syncs one EAS contacts folder with the account's raw contacts in the platform's
 * ContactsContract provider. A raw contact keeps its server id in SOURCE_ID and its folder's server
 * id in SYNC1; its fields are Data rows (name, emails, phones, addresses, company, ...). Each folder
 * is a group (Groups.SOURCE_ID = the folder's server id) that its contacts are members of.
 */
public class ContactsJobSyncAdapter extends AbstractJobSyncAdapter {
    /**
     * Log tag for the warnings from wipe and wipeAll and the sync key message in commit.
     */
    public static final String TAG = "ContactsJobSyncAdapter";
    /**
     * Account type written on every raw contact and group this adapter creates, and matched by
     * every selection it runs.
     */
    private static final String EXCHANGE_ACCOUNT_TYPE = "com.android.exchange";
    /**
     * Two placeholders: callers always pass the account's email address first and this account
     * type second.
     */
    private static final String SELECTION_ACCOUNT = "account_name=? AND account_type=?";
    /**
     * Adds the group's or contact's server id as a third placeholder after the account name and
     * type.
     */
    private static final String SELECTION_GROUP = SELECTION_ACCOUNT + " AND sourceid=?";

    /** Phone fields of a contact with their Phone.TYPE; the second work and home numbers follow the first. */
    private static final Object[][] PHONES = {
        {"mobile", Phone.TYPE_MOBILE}, {"business", Phone.TYPE_WORK}, {"business2", Phone.TYPE_WORK},
        {"home", Phone.TYPE_HOME}, {"home2", Phone.TYPE_HOME}, {"businessFax", Phone.TYPE_FAX_WORK},
        {"homeFax", Phone.TYPE_FAX_HOME}, {"car", Phone.TYPE_CAR}, {"pager", Phone.TYPE_PAGER},
        {"radio", Phone.TYPE_RADIO}, {"assistantPhone", Phone.TYPE_ASSISTANT},
        {"companyMain", Phone.TYPE_COMPANY_MAIN}, {"mms", Phone.TYPE_MMS}};
    /** Address field prefixes with their StructuredPostal.TYPE. */
    private static final Object[][] ADDRESSES = {
        {"business", StructuredPostal.TYPE_WORK}, {"home", StructuredPostal.TYPE_HOME},
        {"other", StructuredPostal.TYPE_OTHER}};
    /**
     * Relation types that map to one EAS field each; child relations are not listed here because
     * EAS carries them as a list of Child elements.
     */
    private static final Object[][] RELATIONS = {
        {"spouse", Relation.TYPE_SPOUSE}, {"assistant", Relation.TYPE_ASSISTANT},
        {"manager", Relation.TYPE_MANAGER}};

    /**
     * Built once in the constructor; query() appends further conditions to it, and those
     * conditions must add no placeholders because mFolderArgs is fixed at three values.
     */
    private final String mFolderSelection;
    /**
     * Argument order matches both selections' placeholders: account name, account type, then this
     * folder's server id for sync1.
     */
    private final String[] mFolderArgs;
    /**
     * Raw contact ids whose local delete was sent (or needed no sending); filled by
     * getDeleteItemList, consumed by the parser's commit, emptied by onCommandPrepare.
     */
    private final ArrayList<Long> mDeletedIdList = new ArrayList<Long>();
    /**
     * Raw contact ids sent as adds or changes; commit clears their DIRTY flag unless
     * responseUpdates has taken them out for a retry.
     */
    private final ArrayList<Long> mUploadedIdList = new ArrayList<Long>();

    public ContactsJobSyncAdapter(EasSyncService service) {
        super(service.mMailbox, service);
        // Contacts made on the device have no folder yet; they belong to the default folder (66).
        mFolderSelection = SELECTION_ACCOUNT + (mMailbox.mType == Mailbox.TYPE_CONTACTS
                ? " AND (sync1=? OR sync1 IS NULL)" : " AND sync1=?");
        // The account's email address doubles as the provider account name everywhere in this
        // file.
        mFolderArgs = new String[] {mAccount.mEmailAddress, EXCHANGE_ACCOUNT_TYPE, mMailbox.mServerId};
    }

    /**
     * Marking the caller as a sync adapter tells the provider not to set DIRTY on these writes and
     * to remove deleted rows outright instead of flagging them deleted=1. It is static so that
     * ContactsFolderOperations can build its groups URI with it.
     */
    static Uri asSyncAdapter(Uri uri, String account) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, account)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, EXCHANGE_ACCOUNT_TYPE).build();
    }

    /**
     * Every provider call in the adapter goes through this wrapper so that no write of its own
     * marks a contact dirty again.
     */
    private Uri uri(Uri uri) {
        return asSyncAdapter(uri, mAccount.mEmailAddress);
    }

    @Override
    public boolean isSyncable() {
        // Follows the user's automatic sync setting for contacts on this account.
        return ContentResolver.getSyncAutomatically(mAccountManagerAccount, ContactsContract.AUTHORITY);
    }

    @Override
    public String getCollectionName() {
        return "Contacts";
    }

    @Override
    public boolean onCommandPrepare() {
        // Ids from an earlier round would otherwise be cleared or deleted again in the next
        // commit.
        mDeletedIdList.clear();
        mUploadedIdList.clear();
        return true;
    }

    @Override
    public void onCommandExecuted() {
    }

    /**
     * Returns column 0 as the local _id and column 1 as the server id, limited to this folder's
     * contacts.
     */
    private Cursor query(String selection) {
        return mContentResolver.query(uri(RawContacts.CONTENT_URI),
                new String[] {RawContacts._ID, RawContacts.SOURCE_ID},
                mFolderSelection + " AND " + selection, mFolderArgs, null);
    }

    @Override
    public Vector<AddElement> getAddItemList() {
        Vector<AddElement> adds = new Vector<AddElement>();
        // A contact with no server id has never reached the server, so it is sent as an add.
        Cursor c = query("sourceid IS NULL AND deleted=0");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    // The local _id is the client id; responseAdds stores the server id on that row.
                    adds.add(AddElement.createInstance(c.getString(0), localChange(c.getLong(0))));
                    // Recorded so that commit clears its DIRTY flag; the server id itself arrives
                    // later through responseAdds.
                    mUploadedIdList.add(c.getLong(0));
                }
            } finally {
                c.close();
            }
        }
        return adds;
    }

    @Override
    public Vector<ChangeElement> getChangeItemList() {
        Vector<ChangeElement> changes = new Vector<ChangeElement>();
        // Only contacts the server already knows and that changed locally since the last sync are
        // sent as changes.
        Cursor c = query("sourceid IS NOT NULL AND dirty=1 AND deleted=0");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    // A change is addressed by the server id in column 1, not by the local id.
                    changes.add(ChangeElement.createInstance(c.getString(1), localChange(c.getLong(0))));
                    mUploadedIdList.add(c.getLong(0));
                }
            } finally {
                c.close();
            }
        }
        return changes;
    }

    @Override
    public Vector<DeleteElement> getDeleteItemList() {
        Vector<DeleteElement> deletes = new Vector<DeleteElement>();
        // All flagged deletes of the folder, whether or not they have a server id.
        Cursor c = query("deleted=1");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    // A contact deleted before it reached the server is only removed locally.
                    if (c.getString(1) != null) {
                        deletes.add(DeleteElement.createInstance(c.getString(1)));
                    }
                    // Every flagged row is recorded, so commit removes it from the provider even
                    // when nothing was sent for it.
                    mDeletedIdList.add(c.getLong(0));
                }
            } finally {
                c.close();
            }
        }
        return deletes;
    }

    /**
     * Puts the value under the first key not yet used; for example three email rows fill email1,
     * email2 and email3 in cursor order, and a fourth is dropped.
     */
    private static void putFirstFree(HashMap<String, String> f, String value, String... keys) {
        for (String key : keys) {
            if (!f.containsKey(key)) {
                f.put(key, value);
                return;
            }
        }
    }

    /** The EAS contact of a raw contact, read from its Data rows. */
    private ApplicationDataElement localChange(long rawContactId) {
        // Keyed by the same field names that fields() produces on the receiving side, so both
        // directions share PHONES, ADDRESSES and RELATIONS.
        HashMap<String, String> f = new HashMap<String, String>();
        ArrayList<ChildElement> children = new ArrayList<ChildElement>();
        // Stays null when the contact has no photo row; with several photo rows the last one read
        // wins.
        byte[] picture = null;
        // A null projection returns all columns, so each getColumnIndex lookup below finds its
        // column.
        Cursor c = mContentResolver.query(uri(Data.CONTENT_URI), null, Data.RAW_CONTACT_ID + "=?",
                new String[] {Long.toString(rawContactId)}, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String mime = c.getString(c.getColumnIndex(Data.MIMETYPE));
                    String data1 = c.getString(c.getColumnIndex(Data.DATA1));
                    // DATA2 holds the TYPE for phones, addresses, events and relations, which are
                    // the only branches that use this value.
                    int type = c.getInt(c.getColumnIndex(Data.DATA2));
                    if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                        String[][] names = {{"fileAs", StructuredName.DISPLAY_NAME},
                            {"firstName", StructuredName.GIVEN_NAME}, {"lastName", StructuredName.FAMILY_NAME},
                            {"middleName", StructuredName.MIDDLE_NAME}, {"title", StructuredName.PREFIX},
                            {"suffix", StructuredName.SUFFIX}, {"yomiFirst", StructuredName.PHONETIC_GIVEN_NAME},
                            {"yomiLast", StructuredName.PHONETIC_FAMILY_NAME}};
                        // Each name part is stored even when null; a second name row overwrites
                        // the first.
                        for (String[] n : names) f.put(n[0], c.getString(c.getColumnIndex(n[1])));
                    } else if (Email.CONTENT_ITEM_TYPE.equals(mime)) {
                        putFirstFree(f, data1, "email1", "email2", "email3");
                    } else if (Im.CONTENT_ITEM_TYPE.equals(mime)) {
                        putFirstFree(f, data1, "im1", "im2", "im3");
                    } else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                        for (Object[] p : PHONES) {
                            // A phone row goes to the first entry of its type not yet used: two
                            // TYPE_WORK numbers fill business and then business2, a third is
                            // dropped, and a type missing from PHONES is ignored.
                            if ((Integer) p[1] == type && !f.containsKey(p[0])) {
                                f.put((String) p[0], data1);
                                break;
                            }
                        }
                    } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mime)) {
                        for (Object[] a : ADDRESSES) {
                            // An address takes the prefix of its type, so a second address of the
                            // same type overwrites all five fields of the first.
                            if ((Integer) a[1] != type) continue;
                            f.put(a[0] + "Street", c.getString(c.getColumnIndex(StructuredPostal.STREET)));
                            f.put(a[0] + "City", c.getString(c.getColumnIndex(StructuredPostal.CITY)));
                            f.put(a[0] + "State", c.getString(c.getColumnIndex(StructuredPostal.REGION)));
                            f.put(a[0] + "Postal", c.getString(c.getColumnIndex(StructuredPostal.POSTCODE)));
                            f.put(a[0] + "Country", c.getString(c.getColumnIndex(StructuredPostal.COUNTRY)));
                        }
                    } else if (Organization.CONTENT_ITEM_TYPE.equals(mime)) {
                        // Company name is in DATA1; the other organization parts come from their
                        // own columns.
                        f.put("company", data1);
                        f.put("jobTitle", c.getString(c.getColumnIndex(Organization.TITLE)));
                        f.put("department", c.getString(c.getColumnIndex(Organization.DEPARTMENT)));
                        f.put("office", c.getString(c.getColumnIndex(Organization.OFFICE_LOCATION)));
                        f.put("yomiCompany", c.getString(c.getColumnIndex(Organization.PHONETIC_NAME)));
                    } else if (Nickname.CONTENT_ITEM_TYPE.equals(mime)) {
                        f.put("nickName", data1);
                    } else if (Website.CONTENT_ITEM_TYPE.equals(mime)) {
                        f.put("webPage", data1);
                    } else if (Note.CONTENT_ITEM_TYPE.equals(mime)) {
                        f.put("body", data1);
                    } else if (Event.CONTENT_ITEM_TYPE.equals(mime) && data1 != null && data1.length() >= 10) {
                        // The provider keeps the day (yyyy-MM-dd); EAS wants a date-time.
                        String date = data1.substring(0, 10) + "T00:00:00.000Z";
                        // Other event types are skipped; a later birthday or anniversary row
                        // replaces an earlier one.
                        if (type == Event.TYPE_BIRTHDAY) f.put("birthday", date);
                        if (type == Event.TYPE_ANNIVERSARY) f.put("anniversary", date);
                    } else if (Relation.CONTENT_ITEM_TYPE.equals(mime)) {
                        // Every child row is kept in order, while spouse, assistant and manager
                        // keep only the last row of their type.
                        if (type == Relation.TYPE_CHILD) {
                            children.add(ChildElement.createInstance(data1));
                        }
                        for (Object[] r : RELATIONS) {
                            if ((Integer) r[1] == type) f.put((String) r[0], data1);
                        }
                    } else if (Photo.CONTENT_ITEM_TYPE.equals(mime)) {
                        // Read from the photo row's blob column.
                        picture = c.getBlob(c.getColumnIndex(Photo.PHOTO));
                    }
                }
            } finally {
                c.close();
            }
        }
        // Servers from 12.0 take the notes as AirSyncBase Body, older ones as Contacts:Body.
        boolean newBody = mService.mProtocolVersionDouble >= 12.0;
        // The note text goes to exactly one of the two places chosen by newBody.
        String body = f.get("body");
        // Arguments are positional, so their order must match createInstance's parameter list;
        // each null is a field this adapter does not sync, and the children list is sent only when
        // it has at least one entry.
        ApplicationDataElement.ContactsProperties props = ApplicationDataElement.ContactsProperties.createInstance(
                null, f.get("anniversary"), f.get("assistant"), f.get("assistantPhone"), f.get("birthday"),
                f.get("businessCity"), f.get("businessCountry"), f.get("businessPostal"),
                f.get("businessState"), f.get("businessStreet"), newBody ? null : body,
                f.get("businessFax"), f.get("business"), f.get("business2"), f.get("car"), null,
                children.isEmpty() ? null : ChildrenElement.createInstance(children.toArray(new ChildElement[0])),
                f.get("companyMain"), f.get("company"), null, f.get("department"), f.get("email1"),
                f.get("email2"), f.get("email3"), f.get("fileAs"), f.get("firstName"), null,
                f.get("homeCity"), f.get("homeCountry"), f.get("homePostal"), f.get("homeState"),
                f.get("homeStreet"), f.get("homeFax"), f.get("home"), f.get("home2"), f.get("im1"),
                f.get("im2"), f.get("im3"), f.get("jobTitle"), f.get("lastName"), f.get("manager"),
                f.get("middleName"), f.get("mms"), f.get("mobile"), f.get("nickName"), f.get("office"),
                f.get("otherCity"), f.get("otherCountry"), f.get("otherPostal"), f.get("otherState"),
                f.get("otherStreet"), f.get("pager"), picture, f.get("radio"), f.get("spouse"),
                f.get("suffix"), f.get("title"), f.get("webPage"), f.get("yomiCompany"),
                f.get("yomiFirst"), f.get("yomiLast"));
        // With version 12.0 or later the note goes into the body together with the string "1";
        // below it both stay null and the note rides in the contact properties.
        return ApplicationDataElement.createInstance(props, newBody ? body : null,
                newBody && body != null ? "1" : null);
    }

    @Override
    public boolean parse(String collectionId, TopLevelElement topLevelElement) throws IOException {
        // Each reply gets a fresh parser, so operations queued for one reply never mix with
        // another's.
        return new EasContactsSyncParser((SyncElement) topLevelElement, this).parse(collectionId);
    }

    @Override
    public void cleanup() {
    }

    /** Removes the folder's contacts that came from the server; local ones not yet sent stay. */
    @Override
    public void wipe() {
        try {
            // Contacts with a null sync1 are not matched, since the folder's server id is compared
            // by equality.
            mContentResolver.delete(uri(RawContacts.CONTENT_URI), SELECTION_ACCOUNT + " AND sync1=?", mFolderArgs);
        } catch (Exception e) {
            // A failed wipe is only logged; the caller does not see an exception.
            Log.w(TAG, "wipe: " + e);
        }
    }

    /** Removes every contact and contacts folder group of the account. */
    @Override
    public void wipeAll() {
        String[] args = {mAccount.mEmailAddress, EXCHANGE_ACCOUNT_TYPE};
        try {
            // Both deletes use the sync adapter URI, so rows are removed rather than flagged
            // deleted.
            mContentResolver.delete(uri(RawContacts.CONTENT_URI), SELECTION_ACCOUNT, args);
            mContentResolver.delete(uri(Groups.CONTENT_URI), SELECTION_ACCOUNT, args);
        } catch (Exception e) {
            Log.w(TAG, "wipeAll: " + e);
        }
    }

    /**
     * Collects every provider write that one server reply causes in mOps and applies the list in
     * commit as one batch.
     */
    private class EasContactsSyncParser extends AbstractJobSyncParser {
        /**
         * Holds operations in the order they must run; addData's row references are positions in
         * this list, so nothing may be removed or reordered before commit.
         */
        private final ArrayList<Operation> mOps = new ArrayList<Operation>();

        EasContactsSyncParser(SyncElement topLevelElement, AbstractJobSyncAdapter adapter) throws IOException {
            super(topLevelElement, adapter);
        }

        /**
         * Looks up the raw contact by server id in the whole account, not just this folder, and
         * returns its _id, or -1 when there is no such row or no cursor.
         */
        private long findContact(String serverId) {
            Cursor c = mContentResolver.query(uri(RawContacts.CONTENT_URI), new String[] {RawContacts._ID},
                    SELECTION_ACCOUNT + " AND sourceid=?",
                    new String[] {mAccount.mEmailAddress, EXCHANGE_ACCOUNT_TYPE, serverId}, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) return c.getLong(0);
                } finally {
                    c.close();
                }
            }
            return -1;
        }

        /**
         * An absent element leaves the key out of the map, which addContact relies on when it
         * checks for name parts.
         */
        private void put(HashMap<String, String> f, String key,
                com.rentebex.eas.engine.protocol.namespace.StringElement e) {
            if (e != null) f.put(key, e.value());
        }

        /** The contact's fields under the keys localChange uses. */
        private HashMap<String, String> fields(ApplicationDataElement.ContactsProperties p) {
            // Uses the same keys as localChange so that the shared PHONES, ADDRESSES and RELATIONS
            // tables drive both directions.
            HashMap<String, String> f = new HashMap<String, String>();
            put(f, "firstName", p.mFirstName); put(f, "lastName", p.mLastName);
            put(f, "middleName", p.mMiddleName); put(f, "title", p.mTitle); put(f, "suffix", p.mSuffix);
            put(f, "yomiFirst", p.mYomiFirstName); put(f, "yomiLast", p.mYomiLastName);
            put(f, "fileAs", p.mFileAs); put(f, "nickName", p.mNickName);
            put(f, "email1", p.mEmail1Address); put(f, "email2", p.mEmail2Address);
            put(f, "email3", p.mEmail3Address);
            put(f, "im1", p.mIMAddress); put(f, "im2", p.mIMAddress2); put(f, "im3", p.mIMAddress3);
            put(f, "mobile", p.mMobilePhoneNumber); put(f, "business", p.mBusinessPhoneNumber);
            put(f, "business2", p.mBusiness2PhoneNumber); put(f, "home", p.mHomePhoneNumber);
            put(f, "home2", p.mHome2PhoneNumber); put(f, "businessFax", p.mBusinessFaxNumber);
            put(f, "homeFax", p.mHomeFaxNumber); put(f, "car", p.mCarPhoneNumber);
            put(f, "pager", p.mPagerNumber); put(f, "radio", p.mRadioPhoneNumber);
            put(f, "assistantPhone", p.mAssistantPhoneNumber); put(f, "companyMain", p.mCompanyMainPhone);
            put(f, "mms", p.mMMS);
            put(f, "businessStreet", p.mBusinessAddressStreet); put(f, "businessCity", p.mBusinessAddressCity);
            put(f, "businessState", p.mBusinessAddressState);
            put(f, "businessPostal", p.mBusinessAddressPostalCode);
            put(f, "businessCountry", p.mBusinessAddressCountry);
            put(f, "homeStreet", p.mHomeAddressStreet); put(f, "homeCity", p.mHomeAddressCity);
            put(f, "homeState", p.mHomeAddressState); put(f, "homePostal", p.mHomeAddressPostalCode);
            put(f, "homeCountry", p.mHomeAddressCountry);
            put(f, "otherStreet", p.mOtherAddressStreet); put(f, "otherCity", p.mOtherAddressCity);
            put(f, "otherState", p.mOtherAddressState); put(f, "otherPostal", p.mOtherAddressPostalCode);
            put(f, "otherCountry", p.mOtherAddressCountry);
            put(f, "company", p.mCompanyName); put(f, "jobTitle", p.mJobTitle);
            put(f, "department", p.mDepartment); put(f, "office", p.mOfficeLocation);
            put(f, "yomiCompany", p.mYomiCompanyName); put(f, "webPage", p.mWebPage);
            put(f, "spouse", p.mSpouse); put(f, "assistant", p.mAssistantName);
            put(f, "manager", p.mManagerName);
            // Birthday and anniversary are kept as full date-times here; addContact cuts them to
            // the day with day().
            if (p.mBirthday != null) f.put("birthday", p.mBirthday.value());
            if (p.mAnniversary != null) f.put("anniversary", p.mAnniversary.value());
            return f;
        }

        /** Queues one Data row of the contact at index (this batch) or of the stored raw contact id. */
        private void addData(int index, long id, String mime, Object... columnsAndValues) {
            // Values come in column/value pairs, so the varargs length must be even.
            ContentValues cv = new ContentValues();
            boolean empty = true;
            // Null values match no branch and are left out of the row; Integer values are stored
            // but do not count as content.
            for (int i = 0; i < columnsAndValues.length; i += 2) {
                Object v = columnsAndValues[i + 1];
                if (v instanceof String) {
                    cv.put((String) columnsAndValues[i], (String) v);
                    empty = false;
                } else if (v instanceof Integer) {
                    cv.put((String) columnsAndValues[i], (Integer) v);
                } else if (v instanceof byte[]) {
                    cv.put((String) columnsAndValues[i], (byte[]) v);
                    empty = false;
                }
            }
            // A row with nothing but its type is left out.
            if (empty) return;
            cv.put(Data.MIMETYPE, mime);
            ContentProviderOperation.Builder b =
                    ContentProviderOperation.newInsert(uri(Data.CONTENT_URI)).withValues(cv);
            // A non-negative index is the position in mOps of the raw contact insert from the same
            // batch, which the new Data row refers to for its RAW_CONTACT_ID.
            if (index >= 0) {
                mOps.add(new Operation(b, Data.RAW_CONTACT_ID, index));
            } else {
                // An existing contact gets its known raw contact id written directly.
                mOps.add(new Operation(b.withValue(Data.RAW_CONTACT_ID, id)));
            }
        }

        /**
         * Handles both server adds and server changes: findContact decides between inserting a new
         * raw contact and rewriting an existing one.
         */
        private void addContact(String serverId, ApplicationDataElement data) {
            ApplicationDataElement.ContactsProperties p = data.mContacts;
            HashMap<String, String> f = fields(p);
            long id = findContact(serverId);
            // Stays -1 for an existing contact, which tells addData to use id instead of a batch
            // position.
            int index = -1;
            if (id < 0) {
                // Taken before the add, so it is exactly the position the raw contact insert lands
                // on.
                index = mOps.size();
                // The folder's server id goes into SYNC1, which is how the folder selection finds
                // the contact later.
                mOps.add(new Operation(ContentProviderOperation.newInsert(uri(RawContacts.CONTENT_URI))
                        .withValue(RawContacts.ACCOUNT_NAME, mAccount.mEmailAddress)
                        .withValue(RawContacts.ACCOUNT_TYPE, EXCHANGE_ACCOUNT_TYPE)
                        .withValue(RawContacts.SOURCE_ID, serverId)
                        .withValue(RawContacts.SYNC1, mMailbox.mServerId)));
            } else {
                // A changed contact keeps its raw contact; its Data rows are written afresh.
                mOps.add(new Operation(ContentProviderOperation.newUpdate(
                        ContentUris.withAppendedId(uri(RawContacts.CONTENT_URI), id))
                        .withValue(RawContacts.SYNC1, mMailbox.mServerId).withValue(RawContacts.DIRTY, 0)));
                // Every Data row of the contact, group membership included, is deleted before the
                // new rows are queued after it, so the rewrite replaces old values instead of
                // adding to them.
                mOps.add(new Operation(ContentProviderOperation.newDelete(uri(Data.CONTENT_URI))
                        .withSelection(Data.RAW_CONTACT_ID + "=?", new String[] {Long.toString(id)})));
            }
            // A FileAs of "Smith, Ann" with no first or last name becomes the display name; when
            // either name part exists, the null display name is left out of the row.
            addData(index, id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, f.get("firstName"),
                    StructuredName.FAMILY_NAME, f.get("lastName"), StructuredName.MIDDLE_NAME, f.get("middleName"),
                    StructuredName.PREFIX, f.get("title"), StructuredName.SUFFIX, f.get("suffix"),
                    StructuredName.PHONETIC_GIVEN_NAME, f.get("yomiFirst"),
                    StructuredName.PHONETIC_FAMILY_NAME, f.get("yomiLast"),
                    // Without name parts the FileAs text names the contact.
                    StructuredName.DISPLAY_NAME, f.containsKey("firstName") || f.containsKey("lastName")
                            ? null : f.get("fileAs"));
            addData(index, id, Nickname.CONTENT_ITEM_TYPE, Nickname.NAME, f.get("nickName"));
            for (String key : new String[] {"email1", "email2", "email3"}) {
                // Server addresses may carry a display name, so address() keeps just the part
                // between angle brackets; all three are stored as work emails.
                addData(index, id, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, address(f.get(key)),
                        Email.TYPE, Email.TYPE_WORK);
            }
            for (String key : new String[] {"im1", "im2", "im3"}) {
                addData(index, id, Im.CONTENT_ITEM_TYPE, Im.DATA, f.get(key), Im.TYPE, Im.TYPE_WORK);
            }
            for (Object[] phone : PHONES) {
                // One row per PHONES entry; entries the server did not send are dropped by addData
                // because only the type is set.
                addData(index, id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, f.get(phone[0]), Phone.TYPE, phone[1]);
            }
            for (Object[] a : ADDRESSES) {
                // The type is an Integer, so an address with all five parts missing produces no
                // row.
                addData(index, id, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.TYPE, a[1],
                        StructuredPostal.STREET, f.get(a[0] + "Street"), StructuredPostal.CITY, f.get(a[0] + "City"),
                        StructuredPostal.REGION, f.get(a[0] + "State"),
                        StructuredPostal.POSTCODE, f.get(a[0] + "Postal"),
                        StructuredPostal.COUNTRY, f.get(a[0] + "Country"));
            }
            // Written as a work organization; dropped when none of the five text fields were sent.
            addData(index, id, Organization.CONTENT_ITEM_TYPE, Organization.TYPE, Organization.TYPE_WORK,
                    Organization.COMPANY, f.get("company"), Organization.TITLE, f.get("jobTitle"),
                    Organization.DEPARTMENT, f.get("department"), Organization.OFFICE_LOCATION, f.get("office"),
                    Organization.PHONETIC_NAME, f.get("yomiCompany"));
            // The web page is stored as a work website.
            addData(index, id, Website.CONTENT_ITEM_TYPE, Website.URL, f.get("webPage"), Website.TYPE, Website.TYPE_WORK);
            for (Object[] r : RELATIONS) {
                addData(index, id, Relation.CONTENT_ITEM_TYPE, Relation.NAME, f.get(r[0]), Relation.TYPE, r[1]);
            }
            // The Children element and its list are both optional, and null entries inside the
            // list are skipped.
            if (p.mChildren != null && p.mChildren.mChild != null) {
                for (ChildElement child : p.mChildren.mChild) {
                    if (child == null) continue;
                    addData(index, id, Relation.CONTENT_ITEM_TYPE, Relation.NAME, child.value(),
                            Relation.TYPE, Relation.TYPE_CHILD);
                }
            }
            // A birthday of "1980-05-17T00:00:00.000Z" is stored as "1980-05-17", which
            // localChange turns back into the same date-time.
            addData(index, id, Event.CONTENT_ITEM_TYPE, Event.START_DATE, day(f.get("birthday")),
                    Event.TYPE, Event.TYPE_BIRTHDAY);
            addData(index, id, Event.CONTENT_ITEM_TYPE, Event.START_DATE, day(f.get("anniversary")),
                    Event.TYPE, Event.TYPE_ANNIVERSARY);
            // The Contacts body is preferred; otherwise the AirSyncBase body's data is used, and
            // with neither the note row is skipped.
            String body = p.mBody != null ? p.mBody.value()
                    : (data.mBody != null && data.mBody.mData != null) ? data.mBody.mData.value() : null;
            addData(index, id, Note.CONTENT_ITEM_TYPE, Note.NOTE, body);
            if (p.mPicture != null) {
                // The picture element's bytes are stored as the photo blob.
                addData(index, id, Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, p.mPicture.bytes());
            }
            // Links the contact to its folder's group through the group's source id, which is the
            // folder's server id.
            addData(index, id, GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_SOURCE_ID,
                    mMailbox.mServerId);
            addSeparatorOperation(mOps, uri(RawContacts.CONTENT_URI));
        }

        /**
         * Deletes by server id across the whole account; through the sync adapter URI the row is
         * removed, not flagged.
         */
        private void deleteContact(String serverId) {
            mOps.add(new Operation(ContentProviderOperation.newDelete(uri(RawContacts.CONTENT_URI))
                    .withSelection(SELECTION_ACCOUNT + " AND sourceid=?",
                            new String[] {mAccount.mEmailAddress, EXCHANGE_ACCOUNT_TYPE, serverId})));
        }

        @Override
        public void commandAdds(AddElement[] adds) throws IOException {
            incrementChangeCount();
            for (AddElement add : adds) {
                // Entries without a server id or without contacts data are skipped.
                if (add != null && add.mServerId != null && add.mApplicationData != null
                        && add.mApplicationData.mContacts != null) {
                    addContact(add.mServerId.value(), add.mApplicationData);
                }
            }
        }

        @Override
        public void commandChanges(ChangeElement[] changes) throws IOException {
            incrementChangeCount();
            for (ChangeElement change : changes) {
                if (change != null && change.mServerId != null && change.mApplicationData != null
                        && change.mApplicationData.mContacts != null) {
                    // Goes through the same path as an add; findContact finds the existing row, so
                    // its data is rewritten in place.
                    addContact(change.mServerId.value(), change.mApplicationData);
                }
            }
        }

        @Override
        public void commandDeletes(DeleteElement[] deletes) throws IOException {
            incrementChangeCount();
            for (DeleteElement delete : deletes) {
                // Any matching raw contact is removed from the device.
                if (delete != null && delete.mServerId != null) deleteContact(delete.mServerId.value());
            }
        }

        @Override
        public void commandSoftDeletes(SoftDeleteElement[] deletes) throws IOException {
            incrementChangeCount();
            for (SoftDeleteElement delete : deletes) {
                // A soft delete is handled the same way as a delete.
                if (delete != null && delete.mServerId != null) deleteContact(delete.mServerId.value());
            }
        }

        @Override
        public void responseAdds(AddElement[] adds) throws IOException {
            // The client id is the local _id that getAddItemList sent, so the server id can be
            // written onto that row.
            for (AddElement add : adds) {
                if (add.getStatus() == StatusElement.SUCCESS && add.mServerId != null
                        && add.mClientId != null) {
                    // Setting SOURCE_ID keeps the next getAddItemList from sending this contact
                    // again, and SYNC1 ties it to this folder.
                    mOps.add(new Operation(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(
                            uri(RawContacts.CONTENT_URI), Long.valueOf(add.mClientId.value())))
                            .withValue(RawContacts.SOURCE_ID, add.mServerId.value())
                            .withValue(RawContacts.SYNC1, mMailbox.mServerId)));
                }
            }
        }

        @Override
        public void responseDeletes(DeleteElement[] deletes) throws IOException {
        }

        @Override
        public void responseUpdates(ChangeElement[] changes) throws IOException {
            for (ChangeElement change : changes) {
                // A change the server asks to have sent again keeps its contact dirty for the next
                // sync.
                if (isUploadToRetry(change.getStatus()) && change.mServerId != null) {
                    // Finds the raw contacts that carry this server id.
                    Cursor c = mContentResolver.query(uri(RawContacts.CONTENT_URI),
                            new String[] {RawContacts._ID}, RawContacts.SOURCE_ID + "=?",
                            new String[] {change.mServerId.value()}, null);
                    while (c != null && c.moveToNext()) {
                        // Long.valueOf makes this remove(Object) rather than remove(int index);
                        // once removed, commit leaves the row dirty, so the next sync sends it
                        // again.
                        mUploadedIdList.remove(Long.valueOf(c.getLong(0)));
                    }
                    // The cursor is closed only after it has been read to the end.
                    if (c != null) c.close();
                }
            }
        }

        @Override
        public void commit() throws IOException {
            // Only logs the sync key; the key itself is kept elsewhere.
            com.rentebex.eas.Email.i(mContext, TAG, "Contacts SyncKey saved as: " + mMailbox.mSyncKey);
            // Clearing DIRTY through the sync adapter URI does not mark the row dirty again.
            for (long id : mUploadedIdList) {
                mOps.add(new Operation(ContentProviderOperation.newUpdate(
                        ContentUris.withAppendedId(uri(RawContacts.CONTENT_URI), id))
                        .withValue(RawContacts.DIRTY, 0)));
            }
            // Rows whose delete went up (or never reached the server) now leave the provider.
            for (long id : mDeletedIdList) {
                // With the sync adapter URI these deletes remove the rows rather than flagging
                // them again.
                mOps.add(new Operation(ContentProviderOperation.newDelete(
                        ContentUris.withAppendedId(uri(RawContacts.CONTENT_URI), id))));
            }
            try {
                // All queued operations for this reply are applied through safeExecute for the
                // contacts authority.
                safeExecute(ContactsContract.AUTHORITY, mOps);
            } catch (RemoteException e) {
                // A provider failure reaches the caller as an IOException.
                throw new IOException("contacts batch failed: " + e);
            } finally {
                // Emptied even when the batch fails, so a later commit never runs the same
                // operations twice.
                mOps.clear();
            }
        }
    }

    /** The bare address of an EAS email field such as "Name" <a@b.c>. */
    private static String address(String email) {
        // A null field stays null, so addData leaves the row out.
        if (email == null) return null;
        int lt = email.lastIndexOf('<'), gt = email.lastIndexOf('>');
        return lt >= 0 && gt > lt ? email.substring(lt + 1, gt) : email;
    }

    /** The day (yyyy-MM-dd) of an EAS date-time. */
    private static String day(String dateTime) {
        // "1980-05-17T00:00:00.000Z" becomes "1980-05-17"; null and strings shorter than ten
        // characters are returned unchanged.
        return dateTime == null || dateTime.length() < 10 ? dateTime : dateTime.substring(0, 10);
    }

    /** The groups of an account's contacts folders (EAS folder types 9 and 14). */
    public static class ContactsFolderOperations extends FolderOperations {
        private static final long serialVersionUID = 1L;
        /**
         * Assumed present until setHasProvider checks it; every folder change is skipped while it
         * is false.
         */
        private boolean mHasProvider = true;

        public ContactsFolderOperations(String account, long color) {
            // Group operations go through the sync adapter form of the groups URI for this
            // account.
            super(account, ContactsContract.AUTHORITY, asSyncAdapter(Groups.CONTENT_URI, account), color);
        }

        @Override
        public boolean hasProvider() {
            return mHasProvider;
        }

        @Override
        public void setHasProvider(ContentResolver cr) {
            // Tests for the contacts provider by trying to acquire a client and releases the
            // client right away.
            ContentProviderClient client = cr.acquireContentProviderClient(ContactsContract.AUTHORITY);
            mHasProvider = client != null;
            if (client != null) client.close();
        }

        @Override
        protected boolean isValidateFolder(int type) {
            // Only these two folder types become contact groups; add, delete and update ignore any
            // other type.
            return type == 9 || type == 14;
        }

        @Override
        protected boolean isDefaultFolder(int type) {
            // Type 9 is the default contacts folder.
            return type == 9;
        }

        @Override
        public void addFolder(int type, String serverId, String parentServerId, String displayName) {
            if (!isValidateFolder(type) || !hasProvider()) {
                return;
            }
            // New groups are made visible and set to sync, with the folder's server id as source
            // id and its name as title.
            add(ContentProviderOperation.newInsert(getUri())
                    .withValue(Groups.ACCOUNT_NAME, mEmailAddress)
                    .withValue(Groups.ACCOUNT_TYPE, EXCHANGE_ACCOUNT_TYPE)
                    .withValue(Groups.SOURCE_ID, serverId)
                    .withValue(Groups.TITLE, displayName)
                    .withValue(Groups.GROUP_VISIBLE, 1)
                    .withValue(Groups.SHOULD_SYNC, 1).build());
        }

        @Override
        public void deleteFolder(int type, String serverId) {
            if (!isValidateFolder(type) || !hasProvider()) {
                return;
            }
            // The same three arguments fit both selections below: account name, account type and
            // the folder's server id.
            String[] args = {mEmailAddress, EXCHANGE_ACCOUNT_TYPE, serverId};
            // The folder's contacts go with its group.
            add(ContentProviderOperation.newDelete(asSyncAdapter(RawContacts.CONTENT_URI, mEmailAddress))
                    .withSelection(SELECTION_ACCOUNT + " AND sync1=?", args).build());
            // The group row is removed after the folder's contacts.
            add(ContentProviderOperation.newDelete(getUri()).withSelection(SELECTION_GROUP, args).build());
        }

        @Override
        public void updateFolder(int type, String serverId, String parentServerId, String displayName) {
            // A rename with no name is ignored.
            if (!isValidateFolder(type) || !hasProvider() || displayName == null) {
                return;
            }
            // Only the title changes; the group keeps its source id.
            add(ContentProviderOperation.newUpdate(getUri()).withSelection(SELECTION_GROUP,
                    new String[] {mEmailAddress, EXCHANGE_ACCOUNT_TYPE, serverId})
                    .withValue(Groups.TITLE, displayName).build());
        }

        /** Re-adds the groups of the account's contacts mailboxes when the provider has none. */
        public static void restore(Context context, long accountId, String account) {
            // Does nothing when the contacts provider is missing or the account already has at
            // least one group.
            ContentResolver cr = context.getContentResolver();
            // The group color comes from the account's color.
            ContactsFolderOperations ops = new ContactsFolderOperations(account,
                    new AccountServiceProxy(context).getAccountColor(accountId));
            // Must run before hasProvider is read, since otherwise it keeps its default of true.
            ops.setHasProvider(cr);
            if (!ops.hasProvider()) {
                return;
            }
            Cursor g = cr.query(Groups.CONTENT_URI, new String[] {Groups._ID}, SELECTION_ACCOUNT,
                    new String[] {account, EXCHANGE_ACCOUNT_TYPE}, null);
            // A null cursor is treated like an existing group, so nothing is restored.
            if (g == null) return;
            try {
                // Any existing group for the account means restoring is not needed.
                if (g.getCount() > 0) return;
            } finally {
                g.close();
            }
            // Collects the _ids of the restored mailboxes as a comma-separated list for the
            // syncKey reset.
            StringBuilder ids = new StringBuilder();
            // Selects this account's mailboxes of types 66 and 80; column 4 is the type and
            // columns 1 to 3 are name, server id and parent server id.
            Cursor c = cr.query(Mailbox.CONTENT_URI, new String[] {"_id", "displayName", "serverId",
                    "parentServerId", "type"}, "accountKey=? AND type in (66,80)",
                    new String[] {Long.toString(accountId)}, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        // A comma goes before every id except the first.
                        ids.append(ids.length() == 0 ? "" : ",").append(c.getLong(0));
                        // Mailbox types 66 and 80 are folder types 9 and 14.
                        ops.addFolder(c.getInt(4) == Mailbox.TYPE_CONTACTS ? 9 : 14, c.getString(2), c.getString(3),
                                c.getString(1));
                    }
                } finally {
                    c.close();
                }
            }
            // The restored folders sync again from key 0, which brings their contacts back.
            if (ids.length() > 0 && ops.execute(context)) {
                ContentValues cv = new ContentValues();
                // Key "0" makes each restored folder start a full sync.
                cv.put("syncKey", "0");
                // Only the mailboxes whose groups were just queued are reset, and only when
                // execute reported success.
                cr.update(Mailbox.CONTENT_URI, cv, "_id in (" + ids + ")", null);
            }
        }
    }
}
