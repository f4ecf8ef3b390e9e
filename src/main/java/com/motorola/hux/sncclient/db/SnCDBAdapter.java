/*
 * Keeps one shared SQLite store of providers, their services, user accounts, the services active
 * on each account and exchange profiles, plus an in-memory map from each account_id to its
 * provider_id and setup-database account id. Callers get the single instance from getInstance and
 * must open the database with a loadDb overload before any other call, because every read and
 * write goes through mDb. Opening also starts PopulateMapTask, which fills the map in the
 * background; until it finishes, getSetupAccountId and getProviderId query user_endpoints instead.
 * Writes that touch several tables run inside one transaction and update the map to match the rows
 * they change. Query methods return Cursors that the caller must close.
 */
package com.motorola.hux.sncclient.db;

import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.motorola.hux.sncclient.protocol.ExchangeInfo;
import com.motorola.hux.sncclient.protocol.ExchangeInfoSet;
import com.motorola.hux.sncclient.protocol.MasterEndpoint;
import com.motorola.hux.sncclient.protocol.UserEndpoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class SnCDBAdapter{
	
    /**
     * Only setDb reads this flag; since it is the constant true, that warning is always logged.
     */
    private static final boolean DEBUG = true;

    /**
     * Moves one way only: initMap sets IN_PROGRESS and PopulateMapTask.onPostExecute sets DONE.
     * Nothing resets it, so the map is preloaded at most once per adapter instance.
     */
    private enum MapPreloadStatus {
	
            MAP_PRELOAD_NOT_STARTED,
            MAP_PRELOAD_IN_PROGRESS,
            MAP_PRELOAD_DONE };
	
	private static final String TAG = "SnCDBAdapter";
    private static final String DATABASE_NAME = "syncandconnect.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, and onUpgrade only
     * acts when the new version is 2.
     */
    private static final int DATABASE_VERSION = 2;
    /**
     * Table for storing the Master Endpoint details to database
     */
    public static final class MasterEndpointTable {

        public static final String TABLE_NAME = "master_endpoints";
        public static final String KEY_ID = "_id";
        public static final String KEY_PROVIDER_ID = "provider_id";
        public static final String KEY_PROVIDER = "provider";
        public static final String KEY_PROVIDER_DISPLAY_NAME = "provider_display_name";
        public static final String KEY_SMALL_ICON_URI = "small_icon_uri";
        public static final String KEY_MEDIUM_ICON_URI = "medium_icon_uri";
        public static final String KEY_LARGE_ICON_URI = "large_icon_uri";
        //key for structure ID in setupdb
        public static final String KEY_SETUPDB_PROVIDER_ID = "setupdb_provider_id";
        /*
         * SQL Create Statement for master_endpoint table
         */
        public static final String CREATE_STATEMENT = "CREATE TABLE IF NOT EXISTS"
                + " master_endpoints(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " provider_id STRING, provider STRING, provider_display_name STRING, small_icon_uri STRING, "
                + "medium_icon_uri STRING, large_icon_uri STRING, setupdb_provider_id INTEGER );";

        /**
         * These positions follow the column order in CREATE_STATEMENT, so they hold only for
         * cursors that select every column (a null projection) and must change if the columns are
         * reordered.
         */
        public static final int COLUMN_ID = 0;
        public static final int COLUMN_PROVIDER_ID = 1;
        public static final int COLUMN_PROVIDER = 2;
        public static final int COLUMN_PROVIDER_DISPLAY_NAME = 3;
        public static final int COLUMN_SMALL_ICON_URI = 4;
        public static final int COLUMN_MEDIUM_ICON_URI = 5;
        public static final int COLUMN_LARGE_ICON_URI = 6;
        public static final int COLUMN_SETUPDB_PROVIDER_ID = 7;

        /*
         * private constructor to prevent instance creation
         */
        private MasterEndpointTable() {

        }

    }

    /**
     * Table for storing the User Account details to database
     */
    public static final class UserEndpointTable {
        public static final String TABLE_NAME = "user_endpoints";

        public static final String KEY_ID = "_id";
        public static final String KEY_ACCOUNT_ID = "account_id";
        public static final String KEY_PROVIDER_ID = "provider_id";
        public static final String KEY_ACCOUNT_NAME = "account_name";
        public static final String KEY_EMAIL_ADDRESS = "email_address";
        public static final String KEY_USER_NICKNAME = "user_nickname";
        //key for structure ID in setupdb
        public static final String KEY_SETUPDB_ACCOUNT_ID = "setupdb_account_id";
        /*
         * SQL Create Statement for user_endpoints table
         */
        public static final String CREATE_STATEMENT = "CREATE TABLE IF NOT EXISTS"
                + " user_endpoints(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " account_id STRING, provider_id STRING, account_name STRING, email_address STRING, user_nickname STRING, setupdb_account_id INTEGER );";

        /**
         * Same rule as the master table: these indexes follow CREATE_STATEMENT order and are valid
         * only for full-row cursors.
         */
        public static final int COLUMN_ID = 0;
        public static final int COLUMN_ACCOUNT_ID = 1;
        public static final int COLUMN_PROVIDER_ID = 2;
        public static final int COLUMN_ACCOUNT_NAME = 3;
        public static final int COLUMN_EMAIL_ADDRESS = 4;
        public static final int COLUMN_USER_NICKNAME = 5;
        public static final int COLUMN_SETUPDB_ACCOUNT_ID = 6;
        /*
         * private constructor to prevent instance creation
         */
        private UserEndpointTable() {

        }

    }

    /**
     * Table for storing the Services provided by the Master End Points to
     * the database
     */
    public static final class ServicesTable {
        /**
         * This table has no index constants; the code reads its columns by name through
         * getColumnIndex.
         */
        public static final String TABLE_NAME = "services";

        public static final String KEY_ID = "_id";
        public static final String KEY_PROVIDER_ID = "provider_id";
        public static final String KEY_SERVICE_ID = "service_id";
        public static final String KEY_SERVICE_NAME = "service_name";
        
        /*
         * SQL Create Statement for services table
         */
        public static final String CREATE_STATEMENT = "CREATE TABLE IF NOT EXISTS"
                + " services(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " provider_id STRING, service_id STRING, service_name STRING );";

        /*
         * private constructor to prevent instance creation
         */
        private ServicesTable() {

        }
    }

    /**
     * Table for storing the Active Services provided by the Accounts of the
     * User to the database
     */
    public static final class ActiveServicesTable {
        /**
         * Each row ties one account to one service of its provider. Rows go away with the account,
         * the provider or that service.
         */
        public static final String TABLE_NAME = "active_services";

        public static final String KEY_ID = "_id";
        public static final String KEY_PROVIDER_ID = "provider_id";
        public static final String KEY_SERVICE_ID = "service_id";
        public static final String KEY_ACCOUNT_ID = "account_id";
        
        /*
         * SQL Create Statement for active_services table
         */
        public static final String CREATE_STATEMENT = "CREATE TABLE IF NOT EXISTS"
                + " active_services(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " provider_id STRING, service_id STRING, account_id STRING );";

        /*
         * private constructor to prevent instance creation
         */
        private ActiveServicesTable() {

        }
        
    }
    
    
    /**
     * Table for storing the Exchange Profile
     */
    public static final class ExchangeProfileTable{
    	
    	public static final String TABLE_NAME = "exchange_profile";
    	
    	public static final String KEY_ID = "_id";
    	public static final String KEY_EXCHANGE_ORDER = "exchange_order";
    	public static final String KEY_SERVER_ADDRESS = "server_address";
    	public static final String KEY_SERVER_PORT = "server_port";
    	public static final String KEY_LOGIN = "login";
    	public static final String KEY_SERVER_DOMAIN = "domain";
    	public static final String KEY_DISPLAY_NAME = "displayName";
    	public static final String KEY_EMAIL_ADDRESS = "emailAddress";

        /**
         * onUpgrade also runs this when moving to version 2; IF NOT EXISTS makes a second run
         * harmless.
         */
        public static final String CREATE_STATEMENT = "CREATE TABLE IF NOT EXISTS"
                + " exchange_profile(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " exchange_order STRING, server_address STRING, server_port STRING, login STRING"
                + ", domain STRING, displayName STRING"
                + ", emailAddress STRING );";
        
    	/**
    	 * Index constants follow the CREATE_STATEMENT column order above, starting at _id as 0.
    	 */
    	public static final int COLUMN_ID = 0;
		public static final int COLUMN_ORDER = 1;
		public static final int COLUMN_SERVER_ADDRESS = 2;
		public static final int COLUMN_SERVER_PORT = 3;
		public static final int COLUMN_LOGIN = 4;
		public static final int COLUMN_SERVER_DOMAIN = 5;
		public static final int COLUMN_DISPLAY_NAME = 6;
		public static final int COLUMN_EMAIL_ADDRESS = 7;

        /*
         * private constructor to prevent instance creation
         */
        private ExchangeProfileTable() {

        }

    }
    

    
    /**
     * volatile is what lets getInstance skip the lock once set: a thread that sees a non-null
     * value also sees a fully built adapter.
     */
    private static volatile SnCDBAdapter sMe;
    
    /**
     * Built lazily by either loadDb overload and dropped again by finalizer.
     */
    private DatabaseHelper mDbHelper;
    /**
     * Null until a loadDb opens it. Every data method uses it directly, so loadDb has to run
     * first.
     */
    private SQLiteDatabase mDb;
    /**
     * Holds the context from the first getInstance call; contexts passed to later calls are not
     * stored.
     */
    private final Context mContext;
    
    private MapPreloadStatus mMapPreloadStatus = MapPreloadStatus.MAP_PRELOAD_NOT_STARTED;
    /**
     * Keyed by account_id. Each entry holds the account's provider_id and its setup-database
     * account id, which is -1 until known. PopulateMapTask fills it, and the add, modify, update
     * and remove methods keep it in line with user_endpoints.
     */
    private HashMap<String, AccountProviderEntry> mAccountProviderMap = new HashMap<String, AccountProviderEntry>();
    
    /**
     * Double-checked locking: the unlocked test skips the monitor once the instance exists, and
     * the second test inside the lock stops two threads that both saw null from each building an
     * adapter.
     */
    public static SnCDBAdapter getInstance(Context context) {
        if (sMe == null) {
            synchronized(SnCDBAdapter.class) {
                if (sMe == null) {
                    sMe = new SnCDBAdapter(context);
                }
            }
        }
        return sMe;
    }
    
    private SnCDBAdapter(Context context) {
        mContext = context;
    }
    
    private void initMap() {
        // The status is set before the task starts, so every caller that checks for NOT_STARTED
        // sees the preload as taken and does not launch a second task.
        mMapPreloadStatus = MapPreloadStatus.MAP_PRELOAD_IN_PROGRESS;
        new PopulateMapTask().execute();
    }
    
    /**
     * Synchronized on the adapter, the same monitor held by both loadDb overloads.
     */
    public synchronized boolean isDbOpen() {
        return (mDb != null);
    }
    
    private void setDb(SQLiteDatabase db) {
        if (DEBUG)
            Log.w(TAG, "Setting DB ..." );
        mDb = db;
    }

    //Loads the DB synchronously, if requested and not already loaded.
    public synchronized void loadDb(Service service, boolean loadSynchronous) {
    	// The helper is built once and reused by every later loadDb call.
    	if (mDbHelper == null) {
    		mDbHelper = new DatabaseHelper(mContext);
    	}

        // When loadSynchronous is false or a database is already open, nothing is opened here;
        // only the preload check below runs.
        if (loadSynchronous && mDb == null) {
            //Load the DB in current thread.
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            setDb(db);
        }

        if (mMapPreloadStatus == MapPreloadStatus.MAP_PRELOAD_NOT_STARTED) {
            initMap();
        }
    }
    
    /**
     * Opens the database on a background thread, then runs callback.processData on the UI thread.
     * The callback runs whether this call opened the database or found it already open.
     */
    public synchronized void loadDb(Activity activity, LoadCallback callback) {
        
    	if (mDbHelper == null) {
    		mDbHelper = new DatabaseHelper(mContext);
    	}
        // A new task is made for each call, because an AsyncTask instance can be executed only
        // once.
        DatabaseOpenTask task = new DatabaseOpenTask(activity, callback);
        task.execute(mDbHelper);        
    }
    
    public static interface LoadCallback {
        public void processData();
    }
    
    private class DatabaseOpenTask extends AsyncTask<DatabaseHelper, Void, SQLiteDatabase> {

        Activity mActivity;
        LoadCallback mCallback;
        
        public DatabaseOpenTask(Activity activity, LoadCallback callback) {
            mActivity = activity;
            mCallback = callback;
        }
        
        /**
         * Opens the database only when no other path has set mDb yet. Otherwise it returns null,
         * and onPostExecute does not use the returned value.
         */
        @Override
        protected SQLiteDatabase doInBackground(DatabaseHelper... params) {
            SQLiteDatabase db = null;
            if (!isDbOpen()) {
                db = params[0].getWritableDatabase();
                setDb(db);
            }
            
            return db;
        }
        
        @Override
        protected void onPostExecute(SQLiteDatabase db) {
            
            // Starts the map preload if none has begun, then hands control back to the caller
            // through processData.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mMapPreloadStatus == MapPreloadStatus.MAP_PRELOAD_NOT_STARTED) {
                        initMap();
                    }
                    
                    mCallback.processData();
                }
            });

        }
    }
    
    /**
     * Closes the database and drops both the handle and the helper, so isDbOpen then reports false
     * and the next loadDb builds a new helper. Does nothing when no database is open.
     */
    protected void finalizer() throws Throwable {
        if (mDb != null) {
            mDb.close();
            mDb = null;
            mDbHelper = null;
        }
    }
    
    /**
     * Adds new Master EndPoint, with the specified details, to the database
     * 
     * @param masterEndpoint
     * @param setupdbProviderId
     */
    public void addMasterEndpoint(MasterEndpoint masterEndpoint,long setupdbProviderId) {
        
    	// Writes the provider row and one services row per entry of mServiceInfo in a single
    	// transaction. The three icon URI columns are left NULL here; updateProviderIconUri fills
    	// them later.
    	long result=0;
    	
    	try{
    		// Every exit, including the early returns, reaches endTransaction in finally. Ending
    		// without setTransactionSuccessful rolls back everything this transaction wrote.
    		mDb.beginTransaction();
    		
        ContentValues initialValues = new ContentValues();
        
        initialValues.put(MasterEndpointTable.KEY_PROVIDER_ID, masterEndpoint.mProviderId);
        initialValues.put(MasterEndpointTable.KEY_PROVIDER, masterEndpoint.mProvider);
        initialValues.put(MasterEndpointTable.KEY_PROVIDER_DISPLAY_NAME, masterEndpoint.mProviderDisplayName);
        initialValues.put(MasterEndpointTable.KEY_SETUPDB_PROVIDER_ID, setupdbProviderId);
        
        try {
        	result = mDb.insertOrThrow(MasterEndpointTable.TABLE_NAME, null, initialValues);
        } catch (SQLException e) {
            // Returning here skips the service rows and leaves the transaction unmarked, so it
            // rolls back.
            Log.e(TAG, "Failed to insert Provider details to Database", e);
            return;
        }

        // Service rows are added only after the provider row went in. addService logs its own
        // insert failures, so one bad service does not undo the provider.
        if((result != -1) && !masterEndpoint.mServiceInfo.isEmpty()){
            for(com.motorola.hux.sncclient.protocol.EndpointServices serviceInfo : masterEndpoint.mServiceInfo){
                addService(serviceInfo, masterEndpoint.mProviderId);
            }
        }
     		mDb.setTransactionSuccessful();
    	}catch (Exception e) {
            // Any other exception is logged and swallowed; the caller gets no sign of failure.
            Log.e(TAG, "Failed to insert Provider details to Database", e);
            return;
    	}finally{
    		mDb.endTransaction();
    	}
 
    }

    /**
     * Updates the database with the modified Master EndPoint Details
     * 
     * @param masterEndpoint
     */
    public void modifyMasterEndpoint(MasterEndpoint masterEndpoint) {

    	try{
    		// Matches rows by provider_id and leaves setupdb_provider_id and the icon URIs as
    		// stored. The service list is then brought in line with mServiceInfo.
    		mDb.beginTransaction();
    		
    		ContentValues initialValues = new ContentValues();
        
    		initialValues.put(MasterEndpointTable.KEY_PROVIDER_ID, masterEndpoint.mProviderId);
    		initialValues.put(MasterEndpointTable.KEY_PROVIDER, masterEndpoint.mProvider);
    		initialValues.put(MasterEndpointTable.KEY_PROVIDER_DISPLAY_NAME, masterEndpoint.mProviderDisplayName);

    		String where = MasterEndpointTable.KEY_PROVIDER_ID + " = ?";

    		// Services are reconciled only when at least one provider row matched. An unknown
    		// provider id changes nothing.
    		if (mDb.update(MasterEndpointTable.TABLE_NAME, initialValues, where, new String[] {String.valueOf(masterEndpoint.mProviderId)}) > 0) {
    			// An empty service list removes every service of the provider, together with its
    			// active_services rows.
    			if(masterEndpoint.mServiceInfo.isEmpty()){
    				removeService(masterEndpoint.mProviderId);
    			}	else {
    				Cursor services = getServicesProvided(masterEndpoint.mProviderId);
    				if(services != null){
    					// Diff by service id. For example, with stored services {a, b} and
    					// incoming {b, c}, b is updated, c is inserted, and a is deleted along
    					// with its active_services rows.
    					ArrayList<String> serviceList = new ArrayList<String>();
    					while(services.moveToNext()){
    						serviceList.add(services.getString(services.getColumnIndex(ServicesTable.KEY_SERVICE_ID)));
    					}
    					services.close();

    					for(com.motorola.hux.sncclient.protocol.EndpointServices serviceInfo : masterEndpoint.mServiceInfo){
    						if(serviceList.contains(serviceInfo.mServiceId)){
    							modifyService(serviceInfo, masterEndpoint.mProviderId);
    							// Dropping each matched id from the list leaves only the stored
    							// services that are missing from the update.
    							serviceList.remove(serviceInfo.mServiceId);
    						} else {
    							addService(serviceInfo, masterEndpoint.mProviderId);
    						}
    					}

    					// Each leftover id is deleted through removeService, which also removes
    					// the active_services rows that point at it.
    					for(String serviceID : serviceList){
    						removeService(masterEndpoint.mProviderId, serviceID);
    					}
    				}
    			}
    		}
    		mDb.setTransactionSuccessful();
    	}catch(Exception e){
			Log.e(TAG, e.toString());
			return;
		}finally{
			mDb.endTransaction();
		}
    }
    
    /**
     * Adds new Exchange Profile to the database
     * 
     * @param exchngInfo
     */
    public void addExchangeInfo(ExchangeInfo exchngInfo) {
    	   	
    	try{
    		// Writes one exchange_profile row in its own transaction. server_port and displayName
    		// are not set here, so those columns stay NULL.
    		mDb.beginTransaction();
    		
    		ContentValues initialValues = new ContentValues();
    		initialValues.put(ExchangeProfileTable.KEY_EXCHANGE_ORDER, exchngInfo.order);
    		initialValues.put(ExchangeProfileTable.KEY_SERVER_DOMAIN, exchngInfo.exchangeDomain);
    		initialValues.put(ExchangeProfileTable.KEY_EMAIL_ADDRESS, exchngInfo.exchangeEmail);
    		initialValues.put(ExchangeProfileTable.KEY_LOGIN, exchngInfo.exchangeUser);
    		initialValues.put(ExchangeProfileTable.KEY_SERVER_ADDRESS, exchngInfo.exchangeServer);

    		try {
    			// A failed insert is logged, the method returns, and the unmarked transaction
    			// rolls back.
    			mDb.insertOrThrow(ExchangeProfileTable.TABLE_NAME, null, initialValues);
    		} catch (SQLException e) {
    			Log.e(TAG, "Failed to insert Exchange Info details to Database", e);
    			return;
    		}
    		mDb.setTransactionSuccessful();
    	}catch(Exception e){
    		Log.e(TAG, e.toString());
    		return;
    	} finally {
    		mDb.endTransaction();
    	}
    }

	public void addExchangeInfoSet(ExchangeInfoSet exchngInfoSet) {
		

		// Each profile is committed in its own transaction, so a failure on one entry does not
		// undo the entries already written.
		for(ExchangeInfo exchangeInfo : exchngInfoSet.mExchangeInfos){
			addExchangeInfo(exchangeInfo);
		}

		
	}
    
    /**
     * Returns a cursor with the Exchange Info details stored in the database
     * for the specified Exchange order
     * 
     * @param ExchntOrder
     */
    public Cursor getExchangeInfoDetails(String ExchntOrder){
    	Cursor exchngCursor;
    	
    	String where = ExchangeProfileTable.KEY_EXCHANGE_ORDER + " = ?";
    	// Returns every row with that order value. A null argument becomes the text "null" through
    	// String.valueOf.
    	exchngCursor = mDb.query(ExchangeProfileTable.TABLE_NAME, null, where, new String[] {String.valueOf(ExchntOrder)}, null, null, null);
    	
    	return exchngCursor;
    }
    
    /**
     * Returns a cursor with the all Exchange Info details stored in the database
     *
     */
    public Cursor getAllExchangeProfile(){
    	Cursor exchngCursor;
    	
    	// Full rows of exchange_profile, so the ExchangeProfileTable COLUMN_* indexes apply; the
    	// caller closes the cursor.
    	exchngCursor = mDb.query(ExchangeProfileTable.TABLE_NAME, null, null, null, null, null, null);
    	
    	return exchngCursor;
    }
    
    /**
     * Removes the Exchange Info from the database
     * 
     * @param ExchntOrder
     */
    public void removeExchangeInfo(String ExchntOrder){    	  	
    	try{
    		mDb.beginTransaction();

		String where = ExchangeProfileTable.KEY_EXCHANGE_ORDER + " = ?";
		// Removes every row with this order, so duplicates of the same order all go together.
		mDb.delete(ExchangeProfileTable.TABLE_NAME, where, new String[] {String.valueOf(ExchntOrder)});    	  
    		mDb.setTransactionSuccessful();
    	}catch(Exception e){
    		Log.e(TAG, "Error deleteing Exchange Info from Database " + e.toString());
    		return;
    	}finally {
    		mDb.endTransaction();
    	}

    }
    
    /**
     * Removes the all Exchange Info from the database
     */
    public void removeAllExchangeInfos(){    	  	
    	try{
    		mDb.beginTransaction();

    		// Empties exchange_profile inside a transaction; failures are logged at debug level
    		// only.
    		mDb.delete(ExchangeProfileTable.TABLE_NAME, null, null);    	  
    		mDb.setTransactionSuccessful();
    	}catch(Exception e){
    		Log.d(TAG, "Error deleting Exchange Infos from Database " + e.toString());
    		return;
    	}finally {
    		mDb.endTransaction();
    	}

    }

    /**
     * Returns a cursor with the details of all master endpoints stored in the database
     * 
     */
    public Cursor getAllMasterEndpoints(){
        Cursor masterEndpointsCursor;
        
        // Full rows with a null projection, so MasterEndpointTable COLUMN_* indexes apply; the
        // caller closes the cursor.
        masterEndpointsCursor = mDb.query(MasterEndpointTable.TABLE_NAME, null, null, null, null, null, null);
        
        return masterEndpointsCursor;
    }

    /**
     * Returns a cursor with the details of the Master Endpoint stored in the database
     * 
     * @param mMasterEndpointId
     */
    public Cursor getMasterEndpointDetails(String mMasterEndpointId){
        Cursor masterEndpointCursor;
        
        String where = MasterEndpointTable.KEY_PROVIDER_ID + " = ?";
        // Usually at most one row, since addMasterEndpoint is keyed by provider_id, but nothing
        // here enforces uniqueness.
        masterEndpointCursor = mDb.query(MasterEndpointTable.TABLE_NAME, null, where, new String[] {String.valueOf(mMasterEndpointId)}, null, null, null);
        
        return masterEndpointCursor;
    }

    public long getSetupProviderId(String masterEndpointId) {
        // Stays -1 when no provider row matches. If several rows share the id, the first row the
        // cursor returns wins.
        long setupDbProviderId = -1;
        String where = MasterEndpointTable.KEY_PROVIDER_ID + " = ?";
        
        Cursor c = mDb.query(MasterEndpointTable.TABLE_NAME, new String[] {MasterEndpointTable.KEY_SETUPDB_PROVIDER_ID},
                where, new String[] {String.valueOf(masterEndpointId)}, null, null, null);
        
        if (c.moveToNext()) {
            setupDbProviderId = c.getLong(c.getColumnIndex(MasterEndpointTable.KEY_SETUPDB_PROVIDER_ID));
        }
        
        c.close();
        
        return setupDbProviderId;
    }
    
    /**
     * Returns a cursor with the details of the Services Provided by the Master Endpoint 
     * stored in the database
     * 
     * @param providerID
     */
    public Cursor  getServicesProvided(String providerID){
        Cursor servicesCursor;
        
        String where = ServicesTable.KEY_PROVIDER_ID + " = ?";
        // Full services rows for one provider; modifyMasterEndpoint reads service_id from it by
        // name and closes it.
        servicesCursor = mDb.query(ServicesTable.TABLE_NAME, null, where, new String[] {String.valueOf(providerID)}, null, null, null);
        
        return servicesCursor;
    }
    
    /**
     * Removes all the Master Endpoints, the corresponding Accounts and the
     * Exchange Profiles from the database
     */
    public void removeAllMasterEndpoints(){
    	
    	try{
    		// Empties all five tables and the account map in one transaction, so a failure leaves
    		// every table as it was.
    		mDb.beginTransaction();

    		mDb.delete(MasterEndpointTable.TABLE_NAME, null, null);
    		mDb.delete(UserEndpointTable.TABLE_NAME, null, null);
    		mDb.delete(ServicesTable.TABLE_NAME, null, null);
    		mDb.delete(ActiveServicesTable.TABLE_NAME, null, null);
    		mDb.delete(ExchangeProfileTable.TABLE_NAME, null, null);
    		mAccountProviderMap.clear();
    		mDb.setTransactionSuccessful();
    	}catch(Exception e){
    		Log.e(TAG, e.toString());
    		return;
    	}finally{
    		mDb.endTransaction();
    	}
    
    }
    
    /**
     * Removes a particular Master Endpoint and the corresponding Accounts from the 
     * database
     * 
     * @param masterEndpointID
     */
    public void removeMasterEndpoint(String masterEndpointID){
    	
    	try{
    		mDb.beginTransaction();

		String where = MasterEndpointTable.KEY_PROVIDER_ID + " = ?";
		String[] whereArgs = new String[] {String.valueOf(masterEndpointID)};
		// The same whereArgs serve all four deletes because each table names the column
		// provider_id; MasterEndpointTable.KEY_PROVIDER_ID supplies that text for the other tables
		// too.
		mDb.delete(MasterEndpointTable.TABLE_NAME, where, whereArgs);

		where = MasterEndpointTable.KEY_PROVIDER_ID + " = ?";
		mDb.delete(ServicesTable.TABLE_NAME, where, whereArgs);

		where = MasterEndpointTable.KEY_PROVIDER_ID + " = ?";
		mDb.delete(UserEndpointTable.TABLE_NAME, where, whereArgs);

		where = MasterEndpointTable.KEY_PROVIDER_ID + " = ?";
		mDb.delete(ActiveServicesTable.TABLE_NAME, where, whereArgs);

		// Removing through the iterator drops every account cached under this provider without a
		// ConcurrentModificationException.
		Iterator<AccountProviderEntry> entries = mAccountProviderMap.values().iterator();
		while (entries.hasNext()) {
			if (String.valueOf(masterEndpointID).equals(entries.next().mProviderId)) {
				entries.remove();
			}
		}

    		mDb.setTransactionSuccessful();
    	}catch(Exception e){
    		Log.e(TAG,e.toString());
    		return;
    	}finally{
    		mDb.endTransaction();
    	}

    }
    
    /**
     * Updates the Icon Uri for a particular Master Endpoint
     * 
     * @param masterEndpointID
     * @param iconType
     * @param uri
     */
    public void updateProviderIconUri(String masterEndpointID, String iconType, String uri ){
       	
    	try{
    		mDb.beginTransaction();
    		ContentValues initialValues = new ContentValues();
    		// iconType is used as the column name, so it must be one of the three KEY_*_ICON_URI
    		// constants. Any other name makes update throw, and the catch below logs it.
    		initialValues.put(iconType, uri);
        
    		String where = MasterEndpointTable.KEY_PROVIDER_ID + " = ?";
    		// Updates every row with this provider_id; an unknown id updates nothing and raises no
    		// error.
    		mDb.update(MasterEndpointTable.TABLE_NAME, initialValues, where, new String[] {String.valueOf(masterEndpointID)});
    		mDb.setTransactionSuccessful();
    	}catch(Exception e){
    		Log.e(TAG,e.toString());
    		return;
    	}finally{
    		mDb.endTransaction();
    	}
   
    }
    
    /**
     * Adds the new User Account, with the specified details, to 
     * the database
     * 
     * @param userEndpoint
     */
    public void addUserEndpoint(UserEndpoint userEndpoint) {
      	
    	try{
    		// Inserts the account row and one active_services row per service, then records the
    		// account in the map, all in one transaction.
    		mDb.beginTransaction();
    		
        ContentValues initialValues = new ContentValues();
        
        initialValues.put(UserEndpointTable.KEY_ACCOUNT_ID, userEndpoint.mUserEndpointId);
        initialValues.put(UserEndpointTable.KEY_EMAIL_ADDRESS, userEndpoint.mEmailAddress);
        initialValues.put(UserEndpointTable.KEY_PROVIDER_ID, userEndpoint.mProviderId);
        initialValues.put(UserEndpointTable.KEY_USER_NICKNAME, userEndpoint.mDisplayName);
        initialValues.put(UserEndpointTable.KEY_ACCOUNT_NAME, userEndpoint.mAccountName);
        // -1 marks the account as not yet registered with the setup database; updateSetupAccountId
        // replaces it.
        initialValues.put(UserEndpointTable.KEY_SETUPDB_ACCOUNT_ID, -1);
        
        long result = 0;
        
        try {
            result = mDb.insertOrThrow(UserEndpointTable.TABLE_NAME, null, initialValues);
        } catch (SQLException e) {
			Log.e(TAG, "Failed to insert Account details to Database", e);
			return;
        }

        // Active services are linked only after the account row went in; addActiveService logs its
        // own failures.
        if((result != -1) && !userEndpoint.mServiceInfo.isEmpty()){
            for(com.motorola.hux.sncclient.protocol.EndpointServices serviceInfo : userEndpoint.mServiceInfo){
                addActiveService(serviceInfo, userEndpoint.mUserEndpointId, userEndpoint.mProviderId);
            }
        }
        
        // The map entry starts with account id -1, the same value as the row, until
        // updateSetupAccountId sets it.
        AccountProviderEntry temp = new AccountProviderEntry(userEndpoint.mProviderId);
        mAccountProviderMap.put(userEndpoint.mUserEndpointId, temp);
        
    		mDb.setTransactionSuccessful();
    	}catch (Exception e) {
    		Log.e(TAG,e.toString());
    		return;
    	}finally{
    		mDb.endTransaction();
    	}

    }

    /**
     * Updates the database with the modified User Account Details
     * 
     * @param userEndpoint
     */
    public void modifyUserEndpoint(UserEndpoint userEndpoint) {
		
    	try{
    		// Rewrites the account row matched by account_id. setupdb_account_id is not in the
    		// values, so the stored setup id survives.
    		mDb.beginTransaction();
    		
        ContentValues initialValues = new ContentValues();
        
        initialValues.put(UserEndpointTable.KEY_ACCOUNT_ID, userEndpoint.mUserEndpointId);
        initialValues.put(UserEndpointTable.KEY_EMAIL_ADDRESS, userEndpoint.mEmailAddress);
        initialValues.put(UserEndpointTable.KEY_PROVIDER_ID, userEndpoint.mProviderId);
        initialValues.put(UserEndpointTable.KEY_USER_NICKNAME, userEndpoint.mDisplayName);
        initialValues.put(UserEndpointTable.KEY_ACCOUNT_NAME, userEndpoint.mAccountName);

        String where = UserEndpointTable.KEY_ACCOUNT_ID + " = ?";

        // When the account exists, its active services are deleted and rebuilt from mServiceInfo,
        // so the stored set ends up exactly equal to the new list.
        if(mDb.update(UserEndpointTable.TABLE_NAME, initialValues, where, new String[] {String.valueOf(userEndpoint.mUserEndpointId)}) > 0){
        	removeActiveServices(userEndpoint.mUserEndpointId);
        	if(!userEndpoint.mServiceInfo.isEmpty()){
                for(com.motorola.hux.sncclient.protocol.EndpointServices serviceInfo : userEndpoint.mServiceInfo){
                    addActiveService(serviceInfo, userEndpoint.mUserEndpointId, userEndpoint.mProviderId);
                }
        	}
        }
        
        // Only an entry already in the map gets the new provider; an account missing from the map
        // is not added here.
        AccountProviderEntry temp = mAccountProviderMap.remove(userEndpoint.mUserEndpointId);
        if (temp != null) {
            temp.mProviderId = userEndpoint.mProviderId;
            mAccountProviderMap.put(userEndpoint.mUserEndpointId, temp);
        }
        
    		mDb.setTransactionSuccessful();
    	}catch(Exception e){
			Log.e(TAG,e.toString());
			return;
		}finally{
			mDb.endTransaction();
		}

    }
    
    /**
     * Updates the Database with StructureID returned from SetupDB for the particular Account
     * 
     * @param setupdbAccountId
     * @param accountId
     */
    public void updateSetupAccountId(long setupdbAccountId, String accountId) {
        // Stays -1 if the update throws, so the check at the end also logs in that case.
        long rowsUpdated = -1;
        
        ContentValues initialValues = new ContentValues();
        initialValues.put(UserEndpointTable.KEY_SETUPDB_ACCOUNT_ID, setupdbAccountId);
        String where = UserEndpointTable.KEY_ACCOUNT_ID + " = ?";

        try {
        	mDb.beginTransaction();
            rowsUpdated = mDb.update(UserEndpointTable.TABLE_NAME, initialValues, where, new String[] {String.valueOf(accountId)});
            // The cached entry gets the same setup id so map lookups agree with the row; an
            // account missing from the map is left out.
            AccountProviderEntry temp = mAccountProviderMap.remove(accountId);
            if (temp != null) {
                temp.mAccountId = setupdbAccountId;
                mAccountProviderMap.put(accountId, temp);
            }        
        	mDb.setTransactionSuccessful();
        }catch(Exception e){
			Log.e(TAG,e.toString());
		}finally{
			mDb.endTransaction();
		}

        // Zero rows means no account has this account_id; the failure is logged but not reported
        // to the caller.
        if (rowsUpdated <= 0) {
            Log.e(TAG, "Could not update KEY_SETUPDB_ACCOUNT_ID for" + accountId);
        }
    }

    /**
     * Removes a particular User Account from the database
     * 
     * @param account
     */
    public void removeUserEndpoint(UserEndpoint account){
    	// Delegates by the account's mUserEndpointId.
    	removeUserEndpoint(account.mUserEndpointId);
    }

   /**
    * Removes a particular User Account from the database
    * 
    * @param accountID
    */
    public void removeUserEndpoint(String accountID){
    	try{
    		mDb.beginTransaction();

    		String where = UserEndpointTable.KEY_ACCOUNT_ID + " = ?";
    		String[] whereArgs = new String[] {String.valueOf(accountID)};
    		// Deletes the account row and its active_services rows, and drops its map entry, in
    		// one transaction.
    		mDb.delete(UserEndpointTable.TABLE_NAME, where, whereArgs);

    		where = UserEndpointTable.KEY_ACCOUNT_ID + " = ?";
    		mDb.delete(ActiveServicesTable.TABLE_NAME, where, whereArgs);
    		mAccountProviderMap.remove(accountID);
    		mDb.setTransactionSuccessful();
    	}catch(Exception e){
    		Log.e(TAG,e.toString());
    		return;
    	}finally{
    		mDb.endTransaction();
    	}

    }
    
    /**
     * Removes all the User Accounts from the database
     */
    public void removeAllUserEndpoints(){

    	try{
    		// Empties user_endpoints and active_services and clears the map; providers and their
    		// services stay.
    		mDb.beginTransaction();

    		mDb.delete(UserEndpointTable.TABLE_NAME, null, null);
    		mDb.delete(ActiveServicesTable.TABLE_NAME, null, null);
        mAccountProviderMap.clear();
        
    		mDb.setTransactionSuccessful();
    	}catch(Exception e){
			Log.e(TAG,e.toString());
			return;
		}finally{
			mDb.endTransaction();
		}
    }
    
    /**
     * Returns a cursor with the details of a particular account stored in the database
     * 
     * @param accountID
     */
    public Cursor getUserEndpointDetails(String accountID){
        Cursor userEndpointCursor;
        
        String where = UserEndpointTable.KEY_ACCOUNT_ID + " = ?";
        // Full user_endpoints rows for one account_id; UserEndpointTable COLUMN_* indexes apply
        // and the caller closes the cursor.
        userEndpointCursor = mDb.query(UserEndpointTable.TABLE_NAME, null, where, new String[] {String.valueOf(accountID)}, null, null, null);
        
        return userEndpointCursor;
    }

    /**
     * Returns a cursor with the details of a particular account stored in the database
     * 
     * @param setupDbAccountId
     */
    public Cursor getUserEndpointDetails(long setupDbAccountId){
        Cursor userEndpointCursor;
        
        // The id is embedded as a quoted literal. For 42 this gives setupdb_account_id = '42',
        // which SQLite compares as the number 42 because the column is declared INTEGER. Passing
        // -1 returns the accounts still awaiting a setup id.
        String where = UserEndpointTable.KEY_SETUPDB_ACCOUNT_ID + " = '" + setupDbAccountId + "'";
        userEndpointCursor = mDb.query(UserEndpointTable.TABLE_NAME, null, where, null, null, null, null);
        
        return userEndpointCursor;
    }    
    
    /**
     * Returns a Cursor with the Details of all the user Endpoints stored in the database
     * 
     */
    public Cursor getAllUserEndpoints(){
        Cursor accountCursor;
        
        // Full rows of every account; PopulateMapTask reads this cursor by column name.
        accountCursor = mDb.query(UserEndpointTable.TABLE_NAME, null, null, null, null, null, null);
        
        return accountCursor;
    }
    
    /**
     * Returns the Setup Database's Account ID for a particular Account
     * 
     * @param accountId
     * 
     * @return SetupDatabase's Account ID
     */
    public long getSetupAccountId(String accountId) {
        // Returns -1 when the account is unknown, or when it is known but has no setup id yet.
        long setupDatabaseAccountId = -1;
        
        // After the preload finishes, the answer comes only from the map, so an account missing
        // from it returns -1 without a database query.
        if (mMapPreloadStatus == MapPreloadStatus.MAP_PRELOAD_DONE) {
            AccountProviderEntry temp = mAccountProviderMap.get(accountId);
            if (temp != null) {
                setupDatabaseAccountId = temp.mAccountId;
            }
        } else {
            // Until the map is ready, the value is read from user_endpoints. The preload is
            // started here if no one has started it yet.
            if (mMapPreloadStatus == MapPreloadStatus.MAP_PRELOAD_NOT_STARTED) {
                initMap();
            }
            
            String where = UserEndpointTable.KEY_ACCOUNT_ID + " = ?";
            
            Cursor c = mDb.query(UserEndpointTable.TABLE_NAME,
                    new String[] {UserEndpointTable.KEY_SETUPDB_ACCOUNT_ID},
                    where, new String[] {String.valueOf(accountId)}, null, null, null);
            
            if (c != null) {
                if (c.moveToNext()) {
                    setupDatabaseAccountId = c.getLong(c.getColumnIndex(UserEndpointTable.KEY_SETUPDB_ACCOUNT_ID));
                }
                c.close();            
            }
        }
        
        return setupDatabaseAccountId;
    }

    /**
     * Returns the ProviderID for a particular Account
     * 
     * @param setupDbAccountId
     * 
     * @return Provider ID of the account
     */
    public String getProviderId(long setupDbAccountId) {
        // Returns null when no account carries this setup id.
        String providerId = null;
        
        if (mMapPreloadStatus == MapPreloadStatus.MAP_PRELOAD_DONE) {
            Collection<AccountProviderEntry> values = mAccountProviderMap.values();
            // Linear scan over the map values, and the first match in HashMap order wins. Passing
            // -1 matches any cached account still awaiting its setup id.
            for(AccountProviderEntry value: values) {
                if (setupDbAccountId == value.mAccountId) {
                    providerId = value.mProviderId;
                    break;
                }
            }
        } else {
            if (mMapPreloadStatus == MapPreloadStatus.MAP_PRELOAD_NOT_STARTED) {
                initMap();
            }
            
            // The fallback reuses the long overload of getUserEndpointDetails and takes the
            // provider_id of the first matching row.
            Cursor c = getUserEndpointDetails(setupDbAccountId);
            if (c != null) {
                if ((c.getCount() > 0) && c.moveToFirst()) {
                    int providerIndexId = c.getColumnIndex(UserEndpointTable.KEY_PROVIDER_ID);
                    providerId = c.getString(providerIndexId);
                }
                c.close();
            }
        }
        
        return providerId;
    }
    
    /**
     * Adds the Service Provided by the master endpoint to the services table
     * of Database
     * 
     * @param serviceInfo
     * @param providerId
     */
    private void addService(com.motorola.hux.sncclient.protocol.EndpointServices serviceInfo, String providerId){
        // Runs without its own transaction, so it joins whichever transaction the caller opened.
        // Insert failures are logged and not passed on.
        ContentValues initialValues = new ContentValues();
        
        initialValues.put(ServicesTable.KEY_PROVIDER_ID, providerId);
        initialValues.put(ServicesTable.KEY_SERVICE_ID, serviceInfo.mServiceId);
        initialValues.put(ServicesTable.KEY_SERVICE_NAME, serviceInfo.mServiceName);
        
        try {
            mDb.insertOrThrow(ServicesTable.TABLE_NAME, null, initialValues);
        } catch (SQLException e) {
			Log.e(TAG, "Failed to insert Provider's Service details to Services Database", e);
        }
    }

    /**
     * Modifies details of the a particular service provided by the master endpoint
     * in Services table of Database
     * 
     * @param serviceInfo
     * @param providerId
     */
    private void modifyService(com.motorola.hux.sncclient.protocol.EndpointServices serviceInfo, String providerId){
        // Rewrites the single row keyed by provider and service id. Both ids are written back
        // unchanged, so only service_name really changes.
        ContentValues initialValues = new ContentValues();
        
        initialValues.put(ServicesTable.KEY_PROVIDER_ID, providerId);
        initialValues.put(ServicesTable.KEY_SERVICE_ID, serviceInfo.mServiceId);
        initialValues.put(ServicesTable.KEY_SERVICE_NAME, serviceInfo.mServiceName);
        
        String where = ServicesTable.KEY_PROVIDER_ID + " = ?" + " AND " + 
        ServicesTable.KEY_SERVICE_ID + " = ?";
        mDb.update(ServicesTable.TABLE_NAME, initialValues, where,
                new String[] {String.valueOf(providerId), String.valueOf(serviceInfo.mServiceId)});
    }
    
    /**
     * Removes all services provided by a master endpoint from the Services table
     * of Database
     * 
     * @param providerId
     */
    private void removeService(String providerId) {
        // A null serviceId tells the two-argument form to delete all of this provider's services.
        removeService(providerId, null);
        
    }

    /**
     * Removes a service provided by a master endpoint from the Services table
     * of Database
     * 
     * @param providerId
     * @param serviceId
     */
    private void removeService(String providerId, String serviceId){
    	
    	String where = "";
    	String[] whereArgs;
   
    	// A null serviceId widens both deletes to the whole provider; otherwise only the one
    	// provider and service pair is removed.
    	if(serviceId == null) {
    		where = ServicesTable.KEY_PROVIDER_ID + " = ?";
    		whereArgs = new String[] {String.valueOf(providerId)};
    	} else {
    		where = ServicesTable.KEY_PROVIDER_ID + " = ?" + " AND " +
    			    ServicesTable.KEY_SERVICE_ID + " = ?";
    		whereArgs = new String[] {String.valueOf(providerId), serviceId};
    	}              

    	mDb.delete(ServicesTable.TABLE_NAME, where, whereArgs);    	
        // The matching active_services rows are cleared with the same scope, so no account keeps a
        // link to a deleted service.
        removeActiveServices(providerId, serviceId);

    }
    
    /**
     * Returns a cursor with the services that are active for the
     * specified account
     * 
     * @param userEndpointID
     */
    public Cursor  getActiveServices(String userEndpointID){
    	// Resolves an account's active services into full services rows in two queries. For rows
    	// (p1,s1) and (p2,s2) the clause becomes (provider_id = ? AND service_id = ?) OR
    	// (provider_id = ? AND service_id = ?) with the arguments p1, s1, p2, s2.
    	Cursor activeServicesCursor;

    	String where = ActiveServicesTable.KEY_ACCOUNT_ID + " = ?";
    	activeServicesCursor = mDb.query(ActiveServicesTable.TABLE_NAME, new String[] {ActiveServicesTable.KEY_PROVIDER_ID, ActiveServicesTable.KEY_SERVICE_ID},
    			where, new String[] {String.valueOf(userEndpointID)}, null, null, null);

    	StringBuffer whereStringBuffer = new StringBuffer();		
    	ArrayList<String> whereArgs = new ArrayList<String>();

    	while(activeServicesCursor.moveToNext()){
    		whereStringBuffer.append("(" + ServicesTable.KEY_PROVIDER_ID + " = ?" + " AND " +
    				ServicesTable.KEY_SERVICE_ID + " = ?)");
    		whereArgs.add(String.valueOf(activeServicesCursor.getString(activeServicesCursor.getColumnIndex(ActiveServicesTable.KEY_PROVIDER_ID))));
    		whereArgs.add(String.valueOf(activeServicesCursor.getString(activeServicesCursor.getColumnIndex(ActiveServicesTable.KEY_SERVICE_ID))));
    		// OR goes only between terms, never after the last one, so the clause stays valid SQL.
    		if(!activeServicesCursor.isLast()){
    			whereStringBuffer.append(" OR ");
    		}
    	}
    	activeServicesCursor.close();
    	// With no active rows the clause matches nothing, so an empty cursor is returned.
    	if(whereArgs.isEmpty()){
    		whereStringBuffer.append("0");
    	}

    	// Full services rows; the caller owns and closes the returned cursor.
    	Cursor cursorToReturn = mDb.query(ServicesTable.TABLE_NAME, null, whereStringBuffer.toString(),
    			whereArgs.toArray(new String[whereArgs.size()]), null, null, null);


    	return cursorToReturn;
    }

    /**
     * Adds the Active Service provided by the User to the active 
     * services table of database
     * 
     * @param serviceInfo
     * @param accountId
     * @param providerId
     */
    private void addActiveService(com.motorola.hux.sncclient.protocol.EndpointServices serviceInfo, String accountId, String providerId){
        // No transaction of its own; it joins the caller's. Duplicate links are not checked, and
        // insert failures are only logged.
        ContentValues initialValues = new ContentValues();
        
        initialValues.put(ActiveServicesTable.KEY_PROVIDER_ID, providerId);
        initialValues.put(ActiveServicesTable.KEY_ACCOUNT_ID, accountId);
        initialValues.put(ActiveServicesTable.KEY_SERVICE_ID, serviceInfo.mServiceId);
        
        try {
            mDb.insertOrThrow(ActiveServicesTable.TABLE_NAME, null, initialValues);
        } catch (SQLException e) {
			Log.e(TAG, "Failed to insert Accounts's ActiveService details to Database", e);
        }
    }

    /**
     * Removes all the services provided by an Account
     * 
     * @param accountId
     */
    private void removeActiveServices(String accountId){
    	
    	String where = ActiveServicesTable.KEY_ACCOUNT_ID + " = ?";
    	// Clears every service link of one account; modifyUserEndpoint calls this before re-adding
    	// the new set.
    	mDb.delete(ActiveServicesTable.TABLE_NAME, where, new String[] {String.valueOf(accountId)});    	
    }
    
    /**
     * Removes all the services related to a Service Type
     * 
     * @param providerId
     * @param serviceId
     */
    private void removeActiveServices(String providerId, String serviceId){
    	
    	String where = "";
    	String[] whereArgs;
   
    	// A null serviceId removes every link to the provider; otherwise only links to that one
    	// service.
    	if(serviceId == null) {
    		where = ActiveServicesTable.KEY_PROVIDER_ID + " = ?";
    		whereArgs = new String[] {String.valueOf(providerId)};
    	} else {
    		where = ActiveServicesTable.KEY_PROVIDER_ID + " = ?" + " AND " + 
    		ActiveServicesTable.KEY_SERVICE_ID + " = ?";
    		whereArgs = new String[] {String.valueOf(providerId), serviceId};
    	}             

    	mDb.delete(ActiveServicesTable.TABLE_NAME, where, whereArgs);    
    	
    }

    /**
     * This helper class creates, upgrades and opens the database.
     * 
     *
     */
    private class DatabaseHelper extends SQLiteOpenHelper{
    
        /**
         * Constructor to create an instance of the Database Helper
         * 
         * @param context - context of the respective activity/service trying to access the 
         * Database
         */
        public DatabaseHelper(Context context){
            // SQLiteOpenHelper compares DATABASE_VERSION with the file's version to decide between
            // onCreate and onUpgrade.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Creates the database tables for master_endpoints, user_endpoints, services,
         * active_services and exchange_profile
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh install creates all five tables directly at the current version.
            Log.d(TAG, "Db Opened");
            db.execSQL(MasterEndpointTable.CREATE_STATEMENT);
            db.execSQL(UserEndpointTable.CREATE_STATEMENT);
            db.execSQL(ServicesTable.CREATE_STATEMENT);
            db.execSQL(ActiveServicesTable.CREATE_STATEMENT);
            db.execSQL(ExchangeProfileTable.CREATE_STATEMENT);

        }
 
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "Db Upgraded from " + oldVersion + " to " + newVersion);
            // Acts on the target version only. An upgrade from 1 to 2 adds exchange_profile, and
            // any other target does nothing.
            switch (newVersion) {
            case 2:
                db.execSQL(ExchangeProfileTable.CREATE_STATEMENT);
                break;
            }
        }
    }

    /**
     * Cached form of one user_endpoints row: mAccountId is the setup-database account id and
     * mProviderId the account's provider.
     */
    private class AccountProviderEntry {
        public long mAccountId;
        public String mProviderId;
        
        public AccountProviderEntry(String providerId) {
            // -1 matches the value addUserEndpoint stores until updateSetupAccountId runs.
            mAccountId = -1;
            mProviderId = providerId;
        }

        /**
         * Used by the preload, which copies both values straight from the stored row.
         */
        public AccountProviderEntry(String providerId, long accountId) {
            mProviderId = providerId;
            mAccountId = accountId;
        }
    }

    private class PopulateMapTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Rebuild the account-to-provider cache from every stored account, keyed by
            // account_id. Entries already put by addUserEndpoint for the same account are
            // overwritten with the stored values. The rows are read and cached inside one
            // transaction, so no account change from another thread runs in between.
            mDb.beginTransaction();
            try {
            Cursor c = getAllUserEndpoints();
            if (c != null) {
                if ((c.getCount() > 0) && c.moveToFirst()) {
                    // Columns are looked up by name, so the code does not depend on the order of
                    // the full-row projection.
                    int userEndpointIndex = c.getColumnIndex(SnCDBAdapter.UserEndpointTable.KEY_ACCOUNT_ID);
                    int providerIndex = c.getColumnIndex(SnCDBAdapter.UserEndpointTable.KEY_PROVIDER_ID);
                    int localAccountIdIndex = c.getColumnIndex(SnCDBAdapter.UserEndpointTable.KEY_SETUPDB_ACCOUNT_ID);
                    do {
                        String providerId = c.getString(providerIndex);
                        long accountId = c.getLong(localAccountIdIndex);
                        String userEndpointId = c.getString(userEndpointIndex);
                        
                        AccountProviderEntry entry = new AccountProviderEntry(providerId, accountId);
                        mAccountProviderMap.put(userEndpointId, entry);
                                             
                    } while (c.moveToNext());
                }
                c.close();
            }            

            } finally {
                mDb.endTransaction();
            }

            return null;
        }
        
        @Override
        public void onPostExecute(Void result) {
            // Runs on the UI thread after the map is filled. From here on, getSetupAccountId and
            // getProviderId answer from the map alone.
            mMapPreloadStatus = MapPreloadStatus.MAP_PRELOAD_DONE;

        }
    }
}
