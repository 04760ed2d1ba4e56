package com.jb.smartkit.smartdatabase.database;

import java.util.Collection;
import java.util.List;

/**
 * All registration checks here use the static Table.DATABASE_TABLES_CACHE, which every
 * SmartDatabase instance shares.
 */
public class SmartQuery {
	/**
	 * Determines if query should be do SQLite INSERT, UPDATE or DELETE action
	 */
	protected static enum Query {INSERT, UPDATE, DELETE};

	/**
	 * Asynchronous jobs which counts and return result implements this interface
	 */
	protected interface BackgroundJobCount {
		public long backgroundJob();
	}

	/**
	 * Callback from where information about successful finish of any asynchronous job could return.
	 * This callback return counts and other long results
	 */
	public interface CallbackResultCount {
		public void onFinish(long done);
	}

	/**
	 * Asynchronous jobs which return boolean result after proper finish implements this interface
	 */
	protected interface BackgroundJob {
		public boolean backgroundJob();
	}

	/**
	 * Callback from where information about successful finish of any asynchronous job could return.
	 * This callback return success and other boolean results.
	 */
	public interface CallbackResult {
		public void onFinish(boolean done);
	}

	/**
	 * Asynchronous jobs which return list of search results models implements this interface
	 */
	protected interface FindInBackgroundJob<T> {
		public List<T> backgroundJob();
	}

	/**
	 * Callback from where information about successful finish of select query could return.
	 * This callback return select search result.
	 */
	public interface CallbackFind<T> {
		public void onFound(List<T> found);
	}

	/**
	 * Error message for RuntimeException when database try to access not registered table.
	 */
	protected static final String TABLE_NOT_REGISTERED_ERROR = " Error. Table is not registered. Forget about add .class to initDatabase()?";

	/**
	 * Creates thread which run defined job and return it's select result into callback.
	 * @param job asynchronous job which return  search result from database
	 * @param callback from where information about finish successful select query returns
	 */
	protected static <T> void findInBackground(final FindInBackgroundJob<T> job, final CallbackFind<T> callback) {
		// Follows the same threading rules as runInBackground below.
		new Thread(new Runnable() {
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				List<T> result = job.backgroundJob();
				if (callback != null) {
					callback.onFound(result);
				}
			}
		}).start();
	}

	/**
	 * Creates thread which run defined job and return it's result into callback.
	 * @param job asynchronous job which returns true if insert or update job was successful
	 * @param callback from where information about finish successful job returns
	 */
	protected static void runInBackground(final BackgroundJob job, final CallbackResult callback) {
		// Each call starts its own thread, so separate background calls have no fixed order
		// between them. The callback runs on that worker thread, not on the caller's thread. If
		// the job throws, the callback is not called.
		new Thread(new Runnable() {
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				boolean result = job.backgroundJob();
				if (callback != null) {
					callback.onFinish(result);
				}
			}
		}).start();
	}

	/**
	 * Creates thread which run defined job and return it's result into callback.
	 * @param job asynchronous job which returns number of affected rows in database
	 * @param callback from where information about finish successful job returns
	 */
	protected static void runInBackgroundCount(final BackgroundJobCount job, final CallbackResultCount callback) {
		new Thread(new Runnable() {
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				long result = job.backgroundJob();
				if (callback != null) {
					callback.onFinish(result);
				}
			}
		}).start();
	}

	/**
	 * Checks if table is registered and could be used for database operations.
	 * @param table class whose instances are stored in database
	 * @return cached information about Table represent model in database
	 * @throws RuntimeException when asked table class is not registered to be used in database
	 */
	protected static Table checkTable(Class<? extends SmartModel> table) {
		Table tmp = Table.DATABASE_TABLES_CACHE.get(table);
		if (tmp == null) {
			throw new RuntimeException(TABLE_NOT_REGISTERED_ERROR);
		}
		return tmp;
	}

	/**
	 * Runs action "query" on every model of the collection
	 * @param toQuery collection of SmartModels to be queried
	 * @param query operation witch want to execute: INSERT, UPDATE or DELETE	
	 * @return false for an empty collection, otherwise true if the action succeeded for all models
	 */
	protected static boolean queryAll(Collection<? extends SmartModel> toQuery, Query query) {
		// A null collection throws NullPointerException here. An empty one returns false, not
		// true.
		if (toQuery.size() <= 0) {
			return false;
		}
		boolean toReturn = true;
		Table t = null;
		for (SmartModel model : toQuery) {
			// The table is looked up only once, from the first model, and is then used for every
			// model. A collection that mixes model classes runs all of them against the first
			// model's table.
			if(t == null){
				t =  Table.DATABASE_TABLES_CACHE.get(model.getClass());
			}
			if (t == null) {
				throw new RuntimeException(TABLE_NOT_REGISTERED_ERROR);
			}
			switch (query) {
			case INSERT:
				// Once any action returns false, the && short-circuits, so the remaining models
				// are skipped rather than attempted.
				toReturn = toReturn && model.insert(t);
				break;
			case UPDATE:
				toReturn = toReturn && model.update(t);
				break;
			case DELETE:
				toReturn = toReturn && model.delete(t);
				break;
			default:
				break;
			}

		}
		return toReturn;
	}

}
