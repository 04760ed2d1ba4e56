package com.jb.smartkit.smartdatabase.database;

/**
 * SmartModel extensions are used as rows in SmartDatabase. This parent class contains minimum
 * of necessary actions to be handled simply.
 * 
 */
public class SmartModel {
	/**
	 * Stores information about InDatabase status.
	 */
	private boolean isInDatabase;
	
	/**
	 * Checks if model is inserted/updated/select from Database
	 * @return true if yes
	 */
	protected boolean isInDatabase() {
		return isInDatabase;
	}
	
	/**
	 * Sets the inDatabase status
	 * @param isInDatabase Sets if model is in database
	 */
	protected void setInDatabase(boolean isInDatabase) {
		this.isInDatabase = isInDatabase;
	}
	
	/**
	 * Inserts model into database
	 * @param table from which Model were load before
	 * @return true if action was successful
	 */
	protected boolean insert(Table table) {
		// An IllegalAccessException from Table.insert is printed and reported as false, so callers
		// never see it thrown.
		try {
			return table.insert(this);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Inserts model into database
	 * @return true if action was successful
	 */
	public boolean insert() {
		// The lookup uses the exact runtime class. An instance of an unregistered subclass throws,
		// even when its parent class is registered.
		Table table = Table.DATABASE_TABLES_CACHE.get(getClass());
		if (table == null) {
			throw new RuntimeException(SmartQuery.TABLE_NOT_REGISTERED_ERROR);
		}
		return insert(table);
	}

	/**
	 * Updates model into database
	 * @param table from which Model were load before
	 * @return true if action was successful
	 */
	protected boolean update(Table table) {
		return table.updateByPrimaryKey(this);
	}
	
	/**
	 * Updates model into database
	 * @return true if action was successful
	 */
	public boolean update() {
		Table table = Table.DATABASE_TABLES_CACHE.get(getClass());
		if (table == null) {
			throw new RuntimeException(SmartQuery.TABLE_NOT_REGISTERED_ERROR);
		}
		return update(table);
	}
	
	/**
	 * Deletes model from database
	 * @param table from which Model were load before
	 * @return true if action was successful
	 */
	protected boolean delete(Table table) {
		return table.deleteByPrimaryKey(this);
	}
	
	/**
	 * Deletes model from database
	 * @return true if action was successful
	 */
	public boolean delete() {
		Table table = Table.DATABASE_TABLES_CACHE.get(getClass());
		if (table == null) {
			throw new RuntimeException(SmartQuery.TABLE_NOT_REGISTERED_ERROR);
		}
		return delete(table);
	}
	
	/**
	 * Fetches values of current object from its registered table.
 	 */
	public void fetch() {
		Table table = Table.DATABASE_TABLES_CACHE.get(getClass());
		if (table == null) {
			throw new RuntimeException(SmartQuery.TABLE_NOT_REGISTERED_ERROR);
		}
		table.fetch(this);
	}
}
