/*
 * Maps one reflected model field, described by its Column annotation, onto SQLite: it builds the
 * column's DDL text and SQL fragments, binds the field's value into a compiled statement and
 * generates primary key values. A field whose type is a SmartModel is a reference, and it expands
 * into one derived column per primary key of the referenced table, named "<field>_<key>". Those
 * tables are looked up in Table.DATABASE_TABLES_CACHE, so the referenced model must be registered
 * first. Integer primary keys draw from a counter that restorePrimaryKey loads from
 * SharedPreferences and savePrimaryKey writes back.
 */
package com.jb.smartkit.smartdatabase.database;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.jb.smartkit.smartdatabase.annotations.datasmart.Column;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public final class AColumn {

	private enum DataType {
		INTEGER, TEXT, BLOB, REAL
	}

	protected Field field;
	private Column info;
	private boolean isNumeric;
	private boolean isBoolean;
	private boolean isDate;

	/**
	 * Shared counter for Short, Integer and Long keys: each new key is one more than the last. The
	 * restore and save methods load and store it so that numbering can continue across runs.
	 */
	private long lastLongKey;
	private Random random;
	private SharedPreferences sharedPreferences;

	/**
	 * Built lazily and cached: the derived "<field>_<key>" names of a reference column.
	 */
	private List<String> foreignColumnNames;
	private List<Class<?>> foreignColumnTypes;

	private boolean isReference;
	private int index;

	protected AColumn(SharedPreferences sharedPreferences, Field field,
			Column info) {
		this.sharedPreferences = sharedPreferences;
		Class<?> type = field.getType();
		this.field = field;
		this.info = info;
		isBoolean = (type == boolean.class) || (type == Boolean.class);
		isDate = (type == Date.class);
		// Key-generation state is set up only for primary keys. For any other column isNumeric
		// stays false and random stays null, so restore and save do nothing for it.
		if (info.primaryKey()) {
			random = new Random();
			isNumeric = (type == Short.TYPE) || (type == Short.class)
					|| (type == Integer.TYPE) || (type == Integer.class)
					|| (type == Long.TYPE) || (type == Long.class);
		}
	}

	public void setIndex(int index) {
		this.index = index;
	}

	// ********************** Column Definition ********************************

	protected String columnDef() {
		return columnDef(null);
	}

	/**
	 * With a foreign field name the column is prefixed and loses its constraints. For example,
	 * foreign field "owner" on key "id" gives "owner_id INTEGER"; with no prefix it gives "id
	 * INTEGER NOT NULL " when notNull is set.
	 */
	protected String columnDef(String foreignFieldName) {
		return String.format("%s %s%s",
				!TextUtils.isEmpty(foreignFieldName) ? foreignFieldName + "_"
						+ getName() : getName(), getSqliteType(),
				!TextUtils.isEmpty(foreignFieldName) ? ""
						: getSimpleConstraints());
	}

	protected String columnDefPrimary(boolean singlePrimary) {
		return String.format("%s%s", columnDef(),
				getPrimaryKeyConstraints(singlePrimary));
	}

	/**
	 * Emits one definition per primary key of the referenced table, each prefixed with this
	 * column's name. Two keys id and code under "owner" become "owner_id INTEGER, owner_code
	 * TEXT".
	 */
	protected String columnDefForeign(Table table) {
		if (table == null) {
			throw new RuntimeException(
					"No such Table - forget about register model?");
		}
		return ColumnUtils.merge(table.primaryKeys, null, ", ",
				new ColumnUtils.ValueGetter<AColumn>() {
					@Override
					public String value(AColumn from) {
						return from.columnDef(AColumn.this.getName());
					}
				});
	}

	private String getSimpleConstraints() {
		// Constraints come in a fixed order, each ending in a space except DEFAULT, e.g. "NOT NULL
		// UNIQUE DEFAULT 0". Empty check and default strings are left out.
		return String.format(
				"%s%s%s%s",
				info.notNull() ? "NOT NULL " : "",
				info.unique() ? "UNIQUE " : "",
				!TextUtils.isEmpty(info.check()) ? "CHECK " + info.check() + " "
						: "",
				!TextUtils.isEmpty(info.defaultValue()) ? "DEFAULT "
						+ info.defaultValue() : "");
	}

	private String getPrimaryKeyConstraints(boolean singlePrimaryKey) {
		// When the table has more than one key this returns an empty string, so no PRIMARY KEY
		// clause is attached to the column itself.
		return singlePrimaryKey ? String.format(
				" PRIMARY KEY%s",
				info.autoIncrement() ? " AUTOINCREMENT" : "") : "";
	}

	protected String getForeignConstraints(Table table) {
		String myTableCols = getForeignNames();
		String foreignTableCols = ColumnUtils.merge(table.primaryKeys, null,
				", ", null);
		// Gives, for example, "FOREIGN KEY(owner_id, owner_code) REFERENCES users(id, code)",
		// pairing the derived names with the referenced key names in the same order.
		return String.format("FOREIGN KEY(%s) REFERENCES %s(%s)", myTableCols,
				table.tableName, foreignTableCols);
	}

	protected List<String> getForeignColumns() {
		if (foreignColumnNames == null) {
			foreignColumnNames = new LinkedList<String>();
			// Precondition: the referenced model's table must already be in the cache, or the loop
			// below has no table to read. The names are cached after the first call.
			Table foreignTable = Table.DATABASE_TABLES_CACHE.get(field
					.getType());
			for (AColumn foreignColumn : foreignTable.primaryKeys) {
				foreignColumnNames.add(getName() + "_"
						+ foreignColumn.getName());
			}
		}
		return foreignColumnNames;
	}

	protected List<Class<?>> getForeignColumnsTypes(Table table) {
		// The list is built once from the table passed on the first call; later calls return it
		// unchanged whatever table they pass.
		if (foreignColumnTypes == null) {
			foreignColumnTypes = new LinkedList<Class<?>>();
			for (AColumn foreignColumn : table.primaryKeys) {
				foreignColumnTypes.add(foreignColumn.field.getType());
			}
		}
		return foreignColumnTypes;
	}

	protected String getForeignNames() {
		return ColumnUtils.merge(getForeignColumns(), null, ", ", null);
	}

	protected String getForeignUpdate() {
		return ColumnUtils.merge(getForeignColumns(), " = ?", ", ", null);
	}

	protected String getForeignColumnsForWhere(Query.WHERE_TYPE whereType) {
		// One placeholder condition per derived column, joined with AND, e.g. "owner_id = ? AND
		// owner_code = ?" for EQUAL.
		return ColumnUtils.merge(getForeignColumns(), " " + whereType.getConn()
				+ " ?", " AND ", null);
	}

	protected String getForeignColumnsForHaving(Query.WHERE_TYPE whereType) {
		// Like the WHERE variant, but with a format pattern in place of "?", e.g. "owner_id = %d".
		return ColumnUtils.merge(getForeignColumns(), " " + whereType.getConn()
				+ " " + getFormat(), " AND ", null);
	}

	/**
	 * Printf pattern for a literal of this field's type: integers "%d", floating types "%f",
	 * strings quoted "'%s'". Any other type gets an empty pattern.
	 */
	protected String getFormat() {
		Class<?> type = field.getType();
		if ((type == Integer.TYPE) || (type == Integer.class)) {
			return "%d";
		}
		if ((type == Short.TYPE) || (type == Short.class)) {
			return "%d";
		}
		if ((type == Long.TYPE) || (type == Long.class)) {
			return "%d";
		}
		if ((type == Float.TYPE) || (type == Float.class)) {
			return "%f";
		}
		if ((type == Double.TYPE) || (type == Double.class)) {
			return "%f";
		}
		if (type == String.class) {
			return "'%s'";
		}
		return "";
	}

	/**
	 * Booleans and Dates are stored as INTEGER (0/1 and epoch milliseconds). Blobs and booleans
	 * are rejected as primary keys, and any unlisted type throws.
	 */
	private String getSqliteType() {
		Class<?> type = field.getType();
		if ((type == Integer.TYPE) || (type == Integer.class)) {
			return DataType.INTEGER.name();
		}
		if ((type == Short.TYPE) || (type == Short.class)) {
			return DataType.INTEGER.name();
		}
		if ((type == Long.TYPE) || (type == Long.class)) {
			return DataType.INTEGER.name();
		}
		if ((type == Float.TYPE) || (type == Float.class)) {
			return DataType.REAL.name();
		}
		if ((type == Double.TYPE) || (type == Double.class)) {
			return DataType.REAL.name();
		}
		if (type == String.class) {
			return DataType.TEXT.name();
		}
		if ((type == Byte[].class) || (type == byte[].class)) {
			if (info.primaryKey()) {
				throw new RuntimeException("Primary Key can not be byte[]");
			}
			return DataType.BLOB.name();
		}
		if ((type == Boolean.TYPE) || (type == Boolean.class)) {
			if (info.primaryKey()) {
				throw new RuntimeException("Primary Key can not be boolean");
			}
			return DataType.INTEGER.name();
		}
		if (type == Date.class) {
			return DataType.INTEGER.name();
		}
		throw new RuntimeException("Not supported column type");
	}

	// ************************* REFERENCES ************************************

	protected <T extends SmartModel> T fetchReference(Object[] args,
			boolean withFetchContent) throws IllegalAccessException {
		// Only model-typed fields hold references; other columns return null. The args go to the
		// referenced table's createWithoutData, and fetch() loads the rest of the row only when
		// withFetchContent is true.
		if (!SmartModel.class.isAssignableFrom(field.getType())) {
			return null;
		}
		Table referenceTable = Table.DATABASE_TABLES_CACHE.get(field.getType());
		T obj = referenceTable.createWithoutData(args);
		if (withFetchContent) {
			obj.fetch();
		}
		return obj;
	}

	// ************************* BIND FIELD TO SQLite Statement
	// ****************************

	protected static int bindField(SQLiteStatement statement, Object object,
			AColumn column) throws NullPointerException {
		// Binds at the slot index stored earlier through setIndex.
		return bindField(statement, object, column.index, column);
	}

	protected static int bindField(SQLiteStatement statement, Object object,
			int idx, AColumn column) throws NullPointerException {
		// Returns how many statement slots were filled: 1 for a plain column, or the referenced
		// table's key count for a reference.
		int updated = 1;
		column.field.setAccessible(true);
		Class<?> type = column.field.getType();
		try {
			// The checks are independent ifs, but a field has exactly one type, so at most one
			// branch binds. Reflection returns primitive values boxed, hence the casts.
			if (type == Integer.TYPE) {
				statement.bindLong(idx, (Integer) column.field.get(object));
			}
			if (type == Short.TYPE) {
				statement.bindLong(idx, (Short) column.field.get(object));
			}
			if (type == Long.TYPE) {
				statement.bindLong(idx, (Long) column.field.get(object));
			}
			if (type == Double.TYPE) {
				statement.bindDouble(idx, (Double) column.field.get(object));
			}
			if (type == Float.TYPE) {
				statement.bindDouble(idx, (Float) column.field.get(object));
			}
			if (type == Boolean.TYPE) {
				statement.bindLong(idx,
						(Boolean) column.field.get(object) ? 1 : 0);
			}
			if (type == byte[].class) {
				byte[] blob = (byte[]) column.field.get(object);
				if (blob == null) {
					statement.bindNull(idx);
				} else {
					statement.bindBlob(idx, blob);
				}
			}

			// null-able stuff

			if ((type == Integer.class) || (type == Short.class)
					|| (type == Long.class)) {
				Number number = (Number) column.field.get(object);
				if (number == null) {
					statement.bindNull(idx);
				} else {
					statement.bindLong(idx, number.longValue());
				}
			}
			if ((type == Double.class) || (type == Float.class)) {
				Number number = (Number) column.field.get(object);
				if (number == null) {
					statement.bindNull(idx);
				} else {
					statement.bindDouble(idx, number.doubleValue());
				}
			}

			if (type == String.class) {
				String str = (String) column.field.get(object);
				// An empty string is stored as NULL, just like a null one.
				if (TextUtils.isEmpty(str)) {
					statement.bindNull(idx);
				} else {
					statement.bindString(idx, str);
				}
			}

			if (type == Boolean.class) {
				Boolean tmp = (Boolean) column.field.get(object);
				if (tmp == null) {
					statement.bindNull(idx);
				} else {
					statement.bindLong(idx, tmp ? 1 : 0);
				}
			}

			if (type == Date.class) {
				Date tmp = (Date) column.field.get(object);
				if (tmp == null) {
					statement.bindNull(idx);
				} else {
					// Stored as epoch milliseconds, matching the INTEGER type chosen for Date.
					statement.bindLong(idx, tmp.getTime());
				}
			}

			// An unsaved referenced object is inserted first so that it has key values. Each key
			// is then bound by recursing with that key's own column rules.
			if (SmartModel.class.isAssignableFrom(column.field.getType())) {
				SmartModel reference = (SmartModel) column.field.get(object);
				final Table referenceTable = Table.DATABASE_TABLES_CACHE
						.get(column.field.getType());

				// If reference is not saved on Database
				if (reference != null && !reference.isInDatabase()) {
					// add reference to database
					referenceTable.insert(reference);
				}

				int offset = 0;
				for (AColumn c : referenceTable.primaryKeys) {
					// Each key goes into its own consecutive slot. Two keys at idx 3 use slots 3
					// and 4. A null reference stores NULL in each.
					if (reference == null) {
						statement.bindNull(idx + offset++);
					} else {
						bindField(statement, reference, idx + offset++, c);
					}
				}
				updated = referenceTable.primaryKeys.size();
			}

		} catch (IllegalAccessException e) {
			// On an access failure the error is printed and the slot count is still returned.
			e.printStackTrace();
		}

		return updated;
	}

	// ************************* PRIMARY KEYS ************************************
	private String getNextStringKey() {
		return UUID.randomUUID().toString();
	}

	private long getNextLongKey() {
		// Pre-increment: a counter at 0 yields 1, and one restored as 5 yields 6.
		return ++lastLongKey;
	}

	private double getNextDoubleKey() {
		// Floating-point keys are random values in [0, 1) rather than a sequence.
		return random.nextDouble();
	}

	private long getNextDateKey() {
		return System.currentTimeMillis();
	}

	/**
	 * Fields of any other type are left unchanged. Integer and Short keys share the long counter
	 * and are narrowed by cast, so a counter of 32768 becomes the short -32768.
	 */
	public void nextPrimaryKey(Object object) throws IllegalAccessException {
		field.setAccessible(true);
		Class<?> type = field.getType();
		if ((type == Integer.TYPE) || (type == Integer.class)) {
			field.set(object, (int) getNextLongKey());
		} else if ((type == Short.TYPE) || (type == Short.class)) {
			field.set(object, (short) getNextLongKey());
		} else if ((type == Long.TYPE) || (type == Long.class)) {
			field.set(object, getNextLongKey());
		} else if ((type == Float.TYPE) || (type == Float.class)) {
			field.set(object, (float) getNextDoubleKey());
		} else if ((type == Double.TYPE) || (type == Double.class)) {
			field.set(object, getNextDoubleKey());
		} else if (type == String.class) {
			field.set(object, getNextStringKey());
		} else if (type == Date.class) {
			field.set(object, new Date(getNextDateKey()));
		}
	}

	protected String getName() {
		return info.value();
	}

	protected void setReference(boolean reference) {
		this.isReference = reference;
	}

	protected boolean isBoolean() {
		return isBoolean;
	}

	public void restorePrimaryKey(String tableName) {
		if (isNumeric) {
			// The preference key uses the Java field name, not the column name, e.g.
			// "LAST_LONG_KEY_users_id". It defaults to 1 when nothing is stored.
			lastLongKey = sharedPreferences.getLong("LAST_LONG_KEY_" + tableName
					+ "_" + field.getName(), 1);
		}
	}

	public void savePrimaryKey(String tableName) {
		if (isNumeric) {
			// commit() writes synchronously before returning.
			sharedPreferences
					.edit()
					.putLong(
							"LAST_LONG_KEY_" + tableName + "_"
									+ field.getName(), lastLongKey).commit();
		}

	}

	@Override
	public String toString() {
		// Returns the column name, so a column turned into a string appears as its SQL name.
		return getName();
	}
}
