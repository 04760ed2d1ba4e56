package com.jb.smartkit.smartdatabase.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jb.smartkit.smartdatabase.utils.LibUtils;

import java.lang.reflect.Method;

/**
 * Opens or creates the database file of SmartDatabase, migrates it through the updater class and
 * creates and prepares all of its tables.
 */
final class SmartDatabaseBuilder extends SQLiteOpenHelper {

	private SmartDatabase smartDatabase;

	/**
	 * Opens database and hands it to every table and to smartDatabase.
	 * @param context context of application
	 * @param smartDatabase database whose name, version, updater and tables are used
	 */
	SmartDatabaseBuilder(Context context, SmartDatabase smartDatabase) {
		super(context, smartDatabase.getName(), null, smartDatabase.getVersion());
		this.smartDatabase = smartDatabase;
		SQLiteDatabase db = getWritableDatabase();
		// Runs on every open: create() also sets the bind indices that the statements use.
		for (Table table : smartDatabase.getTables()) {
			db.execSQL(table.create());
			table.prepareUtils();
			table.prepareInsert(db);
			table.prepareDelete(db);
			table.prepareUpdate(db);
			table.prepareCount(db);
			table.prepareExists(db);
			table.openDatabase(db);
		}
		smartDatabase.database = db;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Tables are created by the constructor on every open.
	}

	/**
	 * Calls onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) of a new instance of the
	 * updater class, before the tables are created.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Class<?> updater = smartDatabase.getUpdater();
		if (updater == null) {
			return;
		}
		try {
			Method method = updater.getDeclaredMethod("onUpgrade", SQLiteDatabase.class, int.class, int.class);
			method.setAccessible(true);
			method.invoke(LibUtils.createInstanceOf(updater), db, oldVersion, newVersion);
		} catch (Exception e) {
			throw new RuntimeException("Updater can not migrate database", e);
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, oldVersion, newVersion);
	}
}
