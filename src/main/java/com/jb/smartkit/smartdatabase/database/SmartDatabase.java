package com.jb.smartkit.smartdatabase.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is used as SmartDatabase during opening a database. It holds all opened tables
 * and it is used in pair with SmartModel as query parameters
 * 
 */
public final class SmartDatabase {

	private Map<Class<? extends SmartModel>, Table> MODEL_DESCRIBE_CACHE;
	protected SQLiteDatabase database;
	private Class<?> updater;
	private String name;
	private int version;
	private Context context;

	/**
	 * Constructor created to take care of a new database.
	 * @param name database name to be opened
	 * @param updater updater class, used for modifying database if it's version number changed.
	 * @param version current version of database
	 * @param tables List of models to be managed by database.
	 */
	private SmartDatabase(Context context, String name, Class<?> updater, int version, Class<? extends SmartModel>... tables) {
		// The cache is filled and the fields are set before `this` is passed to
		// SmartDatabaseBuilder below, so anything the builder reads through getName, getVersion,
		// getUpdater or getTables is already in place.
		MODEL_DESCRIBE_CACHE = new HashMap<Class<? extends SmartModel>, Table>();
		this.name = name;
		this.updater = updater;
		this.version = version;
		this.context = context;
		/**
		 * Add models to database engine
		 */
		registerModel(PreferenceManager.getDefaultSharedPreferences(context), tables);
		/**
		 * Creates new SQLDatabase artifact.
		 */
		new SmartDatabaseBuilder(context, this);
	}

	/**
	 * Registers models into database for take care of them.
	 * @param sharedPreferences Used as private storage for data used by SmartDatabase 
	 * @param clazz Comma delimited list of model classes to be saved in database.
	 */
	private void registerModel(SharedPreferences sharedPreferences, Class<? extends SmartModel>... clazz) {
		// A null tables array registers nothing and the database is still built.
		if (clazz == null) {
			return;
		}
		for (Class<? extends SmartModel> c : clazz) {
			// A class listed twice keeps the first Table built for it, so each class has exactly
			// one Table per instance.
			if(!MODEL_DESCRIBE_CACHE.containsKey(c)){
				MODEL_DESCRIBE_CACHE.put(c, new Table(c, sharedPreferences));	
			}
		}
	}

	/**
	 * Closes current databases and all it's tables.
	 */
	public void close() {
		// Every registered table is closed before the shared SQLiteDatabase. `database` must
		// already be assigned by then, or this throws NullPointerException.
		for (Table table : MODEL_DESCRIBE_CACHE.values()) {
			table.closeDatabase();
		}
		database.close();
	}

	/**
	 * Inserts all models in toInsert collection
	 * @param toInsert collection of SmartModels to be inserted
	 * @return returns true if all models of collection were inserted
	 */
	public boolean insertAll(Collection<? extends SmartModel> toInsert) {
		// An empty collection returns false. See SmartQuery.queryAll for how a failure affects the
		// models after it.
		return SmartQuery.queryAll(toInsert, SmartQuery.Query.INSERT);
	}

	/**
	 * Updates all models in toUpdate collection by primary key
	 * @param toUpdate collection of SmartModels to be updated
	 * @return returns true if all models of collection were updated
	 */
	public boolean updateAll(Collection<? extends SmartModel> toUpdate) {
		return SmartQuery.queryAll(toUpdate, SmartQuery.Query.UPDATE);
	}

	/**
	 * Deletes all models in toDelete collection by primary key
	 * @param toDelete collection of SmartModels to be deleted
	 * @return returns true if all models of collection were deleted
	 */
	public boolean deleteAll(Collection<? extends SmartModel> toDelete) {
		return SmartQuery.queryAll(toDelete, SmartQuery.Query.DELETE);
	}

	/**
	 * Deletes all models of table class what fulfill where parameter
	 * @param table which table will be selected from which objects will be deleted
	 * @param where requested cursor's, "case sensitive", parameters in SQL condition <b>without WHERE</b> keyword.
	 * @return number of deleted rows
	 */
	public long deleteWhere(Class<? extends SmartModel> table, String where) {
		// checkTable looks in the static Table.DATABASE_TABLES_CACHE, not in this instance's
		// MODEL_DESCRIBE_CACHE. It throws RuntimeException for a class that was never registered.
		return SmartQuery.checkTable(table).deleteByWhere(where);
	}

	/**
	 * Deletes all models of table class what fulfill where parameter
	 * @param table which table will be selected from which objects will be deleted
	 * @param where requested cursor's, "case sensitive", parameters in SQL condition <b>without WHERE</b> keyword.
	 * @return true if action was successful
	 */
	public boolean deleteWhereB(Class<? extends SmartModel> table, String where) {
		return SmartQuery.checkTable(table).deleteByWhereB(where);
	}

	/**
	 * Counts all rows from one table
	 * @param table which table will be selected from which objects will be counted
	 * @return number of all rows of table
	 */
	public long countTable(Class<? extends SmartModel> table) {
		return SmartQuery.checkTable(table).countAll();
	}

	/**
	 * Counts all rows from one table what fulfill where statement
	 * @param table which table will be selected from which objects will be counted
	 * @param where requested cursor's, "case sensitive", parameters in SQL condition <b>without WHERE</b> keyword.
	 * @return number of all rows fulfilling where condition
	 */
	public long countWhere(Class<? extends SmartModel> table, String where) {
		return SmartQuery.checkTable(table).countWhere(where);
	}

	/**
	 * Checks if anz row fullfil where condition in table class
	 * @param table which table will be selected from which objects will be found
	 * @param where requested cursor's, "case sensitive", parameters in SQL condition <b>without WHERE</b> keyword.
	 * @return true if there is row fullfil where condition
	 */
	public boolean exists(Class<? extends SmartModel> table, String where) {
		return SmartQuery.checkTable(table).exists(where);
	}

	/**
	 * Run deleteWhere in new thread without caring of stopping it during instance destroying
	 * @param table which table will be selected from which objects will be deleted
	 * @param where requested cursor's, "case sensitive", parameters in SQL condition <b>without WHERE</b> keyword.
	 */
	public void deleteWhereInBackground(final Class<? extends SmartModel> table, final String where) {
		deleteWhereInBackground(table, where, null);
	}

	/**
	 * Run deleteWhere in new thread which callback after data query finishes
	 * @param table which table will be selected from which objects will be deleted
	 * @param where requested cursor's, "case sensitive", parameters in SQL condition <b>without WHERE</b> keyword.
	 * @param callback callback to be called after deleting will finish
	 */
	public void deleteWhereInBackground(final Class<? extends SmartModel> table, final String where, final SmartQuery.CallbackResultCount callback) {
		// The table check runs inside the job, so an unregistered class throws on the worker
		// thread instead of at this call, and the callback is then never called. A null callback
		// just runs the delete.
		SmartQuery.runInBackgroundCount(new SmartQuery.BackgroundJobCount() {
			public long backgroundJob() {
				return SmartQuery.checkTable(table).deleteByWhere(where);
			}
		}, callback);
	}

	/**
	 * Run deleteWhereB in new thread without caring of stopping it during instance destroying
	 * @param table which table will be selected from which objects will be deleted
	 * @param where requested cursor's, "case sensitive", parameters in SQL condition <b>without WHERE</b> keyword.
	 */
	public void deleteWhereBInBackground(final Class<? extends SmartModel> table, final String where) {
		deleteWhereBInBackground(table, where, null);
	}


	/**
	 * Run deleteWhereB in new thread which callback after data query finishes
	 * @param table which table will be selected from which objects will be deleted
	 * @param where requested cursor's, "case sensitive", parameters in SQL condition <b>without WHERE</b> keyword.
	 * @param callback callback to be called after deleting will finish
	 */
	public void deleteWhereBInBackground(final Class<? extends SmartModel> table, final String where, final SmartQuery.CallbackResult callback) {
		SmartQuery.runInBackground(new SmartQuery.BackgroundJob() {
			public boolean backgroundJob() {
				return SmartQuery.checkTable(table).deleteByWhereB(where);
			}
		}, callback);
	}

	/**
	 * Run count in new thread which callback after data query finishes
	 * @param table which table will be selected from which objects will be counted
	 * @param callback callback to be called after counting will finish
	 */
	public void countTableInBackground(final Class<? extends SmartModel> table, final SmartQuery.CallbackResultCount callback) {
		SmartQuery.runInBackgroundCount(new SmartQuery.BackgroundJobCount() {
			public long backgroundJob() {
				return SmartQuery.checkTable(table).countAll();
			}
		}, callback);
	}

	/**
	 * Run countWhere in new thread which callback after data query finishes
	 * @param table which table will be selected from which objects will be counted
	 * @param where requested cursor's, "case sensitive", parameters in SQL condition <b>without WHERE</b> keyword.
	 * @param callback callback to be called after counting will finish
	 */
	public void countWhereInBackground(final Class<? extends SmartModel> table, final String where, final SmartQuery.CallbackResultCount callback) {
		SmartQuery.runInBackgroundCount(new SmartQuery.BackgroundJobCount() {
			public long backgroundJob() {
				return SmartQuery.checkTable(table).countWhere(where);
			}
		}, callback);
	}

	/**
	 * Run exists in new thread which callback after data query finishes
	 * @param table which table will be selected from which objects will be found
	 * @param where requested cursor's, "case sensitive", parameters in SQL condition <b>without WHERE</b> keyword.
	 * @param callback callback to be called after finding will finish
	 */
	public void existsInBackground(final Class<? extends SmartModel> table, final String where, final SmartQuery.CallbackResult callback) {
		SmartQuery.runInBackground(new SmartQuery.BackgroundJob() {
			public boolean backgroundJob() {
				return SmartQuery.checkTable(table).exists(where);
			}
		}, callback);
	}

	/**
	 * Run insertAll in new thread without caring of stopping it during instance destroying
	 * @param toInsert collection of SmartModels to be inserted
	 */

	public void insertAllInBackground(final Collection<? extends SmartModel> toInsert) {
		insertAllInBackground(toInsert, null);
	}

	/**
	 * Run insertAll in new thread which callback after data query finishes
	 * @param toInsert collection of SmartModels to be inserted
	 * @param callback contains after insert all from collection operation
	 */
	public void insertAllInBackground(final Collection<? extends SmartModel> toInsert, SmartQuery.CallbackResult callback) {
		queryAllInBackground(toInsert, callback, SmartQuery.Query.INSERT);
	}

	/**
	 * Run updateAll in new thread without caring of stopping it during instance destroying
	 * @param toUpdate collection of SmartModels to be updated
	 */
	public void updateAllInBackground(final Collection<? extends SmartModel> toUpdate) {
		updateAllInBackground(toUpdate, null);
	}

	/**
	 * Run updateAll in new thread which callback after data query finishes
	 * @param toUpdate collection of SmartModels to be updated
	 * @param callback contains after update all from collection operation
	 */
	public void updateAllInBackground(final Collection<? extends SmartModel> toUpdate, SmartQuery.CallbackResult callback) {
		queryAllInBackground(toUpdate, callback, SmartQuery.Query.UPDATE);
	}

	/**
	 * Run deleteAll in new thread without caring of stopping it during instance destroying
	 * @param toDelete collection of SmartModels to be deleted
	 */
	public void deleteAllInBackground(final Collection<? extends SmartModel> toDelete) {
		deleteAllInBackground(toDelete, null);
	}

	/**
	 * Run deleteAll in new thread which callback after data query finishes
	 * @param toDelete collection of SmartModels to be deleted
	 * @param callback contains after delete all from collection operation
	 */
	public void deleteAllInBackground(final Collection<? extends SmartModel> toDelete, SmartQuery.CallbackResult callback) {
		queryAllInBackground(toDelete, callback, SmartQuery.Query.DELETE);
	}

	/**
	 * Run action "query" from collection in new thread which callback after data query finishes
	 * @param toQuery collection of SmartModels to be queried
	 * @param callback contains after query all from collection operation
	 * @param query operation witch want to execute: INSERT, UPDATE or DELETE	
	 */
	protected void queryAllInBackground(final Collection<? extends SmartModel> toQuery, SmartQuery.CallbackResult callback, final SmartQuery.Query query) {
		// The collection is read on the worker thread, so changing it after this call races with
		// the insert, update or delete.
		SmartQuery.runInBackground(new SmartQuery.BackgroundJob() {
			public boolean backgroundJob() {
				return SmartQuery.queryAll(toQuery, query);
			}
		}, callback);
	}

	/**
	 * HashMap.values() is a view, so later changes to the cache show through the returned
	 * collection.
	 */
	protected Collection<Table> getTables() {
		return MODEL_DESCRIBE_CACHE.values();
	}

	protected Class<?> getUpdater() {
		return this.updater;
	}

	public int getVersion() {
		return version;
	}

	public String getName() {
		return name;
	}

	/**
	 * Dumps this database into SD card (into root of card)
	 */
	public void dump() {
		dump(this);
	}

	/**
	 * Deletes all data from database
	 */
	public void drop() {
		// Removes the database file named by getName through the Context.
		context.deleteDatabase(name);
	}
	
	/**
	 * Opens database, first copying a pre-built one from asset folder when assetsPath is given and
	 * the database file does not exist yet.
	 * @param context context of application
	 * @param name name of database
	 * @param updater updater class which contains migration from earlier database versions to current one.
	 * @param version current version of database
	 * @param assetsPath path to database file in assets
	 * @param tables List separated by comma enumerations of all table classes which are linked with SmartDatabase
	 * @return SmartDatabase instance which is open and ready for use in application.
	 */
	public static SmartDatabase open(Context context, String name, Class<?> updater, int version, String assetsPath, Class<? extends SmartModel>... tables) {
		// The asset copy runs before the constructor, so the file is already at the database path
		// when SmartDatabaseBuilder gets this instance. The asset is copied only while the device
		// file does not exist, so later opens keep the saved data. A null or empty assetsPath
		// skips the copy.
		if (!TextUtils.isEmpty(assetsPath) && !context.getDatabasePath(name).exists()) {
			copyDatabase(context, assetsPath, name);
		}
		return new SmartDatabase(context, name, updater, version, tables);
	}
	
	/**
	 * Dumps current database into SD card (into root of card) 
	 * @param database to be dumped
	 */
	public static void dump(SmartDatabase database) {
		try {
			File sd = Environment.getExternalStorageDirectory();
			File data = Environment.getDataDirectory();
			String packageName = database.context.getApplicationContext().getPackageName();
			// Nothing is written unless external storage is writable and the source file exists.
			// Any exception is caught and ignored, so the caller cannot tell whether a dump was
			// made.
			if (sd.canWrite()) {
				// Example: for package com.example.app and name "notes", this reads <data
				// dir>/data/com.example.app/databases/notes and writes notes.db in the root of
				// external storage. java.io.File collapses the doubled slashes.
				String currentDBPath = "//data//" + packageName + "//databases//" + database.getName();
				String backupDBPath = database.getName() + ".db";
				File currentDB = new File(data, currentDBPath);
				File backupDB = new File(sd, backupDBPath);

				if (currentDB.exists()) {
					FileChannel src = new FileInputStream(currentDB).getChannel();
					FileChannel dst = new FileOutputStream(backupDB).getChannel();
					// transferFrom copies src.size() bytes into the destination from position 0,
					// and FileOutputStream has just truncated that file.
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
				}
			}
		} catch (Exception e) {

		}
	}
	
	/**
	 * Writes to the same /data/<package>/databases/<name> path that dump reads. An IOException is
	 * printed and not rethrown, so open still goes on to build the database.
	 */
	private static void copyDatabase(Context context, String db_in_assets, String db_in_device) {
		ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
		String packageName = cw.getPackageName();
		File data = Environment.getDataDirectory();
		String currentDBPath = "//data//" + packageName + "//databases//" + db_in_device;
		// Copies in chunks of up to 1024 bytes. A 3,000-byte asset usually takes reads of 1024,
		// 1024 and 952 bytes.
		byte[] buffer = new byte[1024];
		File currentDB = new File(data, currentDBPath);
		// The databases folder does not exist before the app's first database.
		currentDB.getParentFile().mkdirs();
		try (InputStream myInput = context.getAssets().open(db_in_assets);
				OutputStream myOutput = new FileOutputStream(currentDB)) {
			int length;
			// read returns -1 at end of stream. The loop also stops on a 0-byte read.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
