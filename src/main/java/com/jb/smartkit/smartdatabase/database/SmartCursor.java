package com.jb.smartkit.smartdatabase.database;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.Date;
import java.util.List;

/**
 * Cursor over rows of one Table, which reads columns as types of model fields.
 */
public class SmartCursor extends CursorWrapper {

	public SmartCursor(Cursor cursor, Table table) {
		super(cursor);
	}

	/**
	 * Reads value of column as given field type. SQL NULL gives null for object types; Boolean is
	 * stored as 1/0 and Date as epoch milliseconds.
	 * @param columnName name of column in current row
	 * @param type type of model field
	 * @return value of column, null for not supported type
	 */
	public Object getObject(String columnName, Class<?> type) {
		int index = getColumnIndexOrThrow(columnName);
		if (isNull(index) && !type.isPrimitive()) {
			return null;
		}
		if ((type == Integer.TYPE) || (type == Integer.class)) {
			return getInt(index);
		}
		if ((type == Short.TYPE) || (type == Short.class)) {
			return getShort(index);
		}
		if ((type == Long.TYPE) || (type == Long.class)) {
			return getLong(index);
		}
		if ((type == Float.TYPE) || (type == Float.class)) {
			return getFloat(index);
		}
		if ((type == Double.TYPE) || (type == Double.class)) {
			return getDouble(index);
		}
		if ((type == Boolean.TYPE) || (type == Boolean.class)) {
			return getLong(index) != 0;
		}
		if (type == String.class) {
			return getString(index);
		}
		if (type == byte[].class) {
			return getBlob(index);
		}
		if (type == Date.class) {
			return new Date(getLong(index));
		}
		return null;
	}

	/**
	 * Reads foreign key columns of reference column in current row.
	 * @param column reference column of this cursor's table
	 * @return referenced model with its primary keys only, marked as stored in database, or null
	 * when its columns are all NULL
	 */
	public <T extends SmartModel> T getReferenceWithoutData(AColumn column) throws IllegalAccessException {
		Table referenceTable = Table.DATABASE_TABLES_CACHE.get(column.field.getType());
		List<String> names = column.getForeignColumns();
		List<Class<?>> types = column.getForeignColumnsTypes(referenceTable);
		Object[] values = new Object[names.size()];
		boolean isNull = true;
		for (int i = 0; i < values.length; i++) {
			values[i] = getObject(names.get(i), types.get(i));
			isNull &= isNull(getColumnIndexOrThrow(names.get(i)));
		}
		if (isNull) {
			return null;
		}
		T reference = column.fetchReference(values, false);
		reference.setInDatabase(true);
		return reference;
	}
}
