/*
 * Builds a SELECT on one registered model table through chained calls: each where, group, order or
 * limit call changes this object and returns it. Where conditions use "?" placeholders whose
 * values are collected in the same order in args, and all conditions are joined with AND.
 * findCursor passes everything to the table's database query. findList and fetch then read rows
 * back into model objects by reflection, with reference fields filled by data-less placeholders.
 */
package com.jb.smartkit.smartdatabase.database;

import android.text.TextUtils;

import com.jb.smartkit.smartdatabase.utils.LibUtils;

import java.util.LinkedList;
import java.util.List;

public class Query<T extends SmartModel> {

	/**
	 * Each constant carries the SQL operator placed between a column and its value.
	 */
	protected enum WHERE_TYPE {
		EQUAL("="), NOT_EQUAL("!="), GRATER(">"), LESS("<"), GRATER_OR_EQUAL(
				">="), LESS_OR_EQUAL("<=");

		WHERE_TYPE(String conn) {
			this.conn = conn;
		}

		private String conn;

		public String getConn() {
			return conn;
		}
	}

	private Table table;
	private boolean distinct;
	/**
	 * Parallel lists: the n-th "?" across the joined conditions takes the n-th entry of args.
	 */
	private List<String> where = new LinkedList<String>();
	private List<String> args = new LinkedList<String>();
	private String groupby;
	private String orderby;
	private List<String> having = new LinkedList<String>();
	private Limit limit;

	public Query(Class<T> table) {
		this(table, false);
	}

	public Query(Class<T> table, boolean distinct) {
		this.table = Table.DATABASE_TABLES_CACHE.get(table);
		this.distinct = distinct;
	}

	public Query whereEqual(String column, Object value) {
		return where(column, value, WHERE_TYPE.EQUAL);
	}

	public Query whereNotEqual(String column, Object value) {
		return where(column, value, WHERE_TYPE.NOT_EQUAL);
	}

	public Query whereGrater(String column, Object value) {
		return where(column, value, WHERE_TYPE.GRATER);
	}

	public Query whereLess(String column, Object value) {
		return where(column, value, WHERE_TYPE.LESS);
	}

	public Query whereGraterOrEqual(String column, Object value) {
		return where(column, value, WHERE_TYPE.GRATER_OR_EQUAL);
	}

	public Query whereLessOrEqual(String column, Object value) {
		return where(column, value, WHERE_TYPE.LESS_OR_EQUAL);
	}

	private Query where(String column, Object value, WHERE_TYPE type) {
		// A null value adds no condition at all. A model value on a name that is not a foreign key
		// is ignored in the same way.
		if (value == null) {
			return this;
		}
		if (value instanceof SmartModel) {
			AColumn foreignColumn = table.foreignKeysMap.get(column);
			if (foreignColumn == null) {
				return this;
			}
			Table refTable = Table.DATABASE_TABLES_CACHE
					.get(foreignColumn.field.getType());
			where.add(foreignColumn.getForeignColumnsForWhere(type));
			args.addAll(refTable.getPrimaryValuesForWhere(value));
		} else {
			where.add(String.format("%s " + type.conn + " ?", column));
			args.add("" + value);
		}
		return this;
	}

	private Query having(String column, Object value, WHERE_TYPE type) {
		if (value == null) {
			return this;
		}
		if (value instanceof SmartModel) {
			AColumn foreignColumn = table.foreignKeysMap.get(column);
			if (foreignColumn == null) {
				return this;
			}
			Table refTable = Table.DATABASE_TABLES_CACHE
					.get(foreignColumn.field.getType());
			where.add(foreignColumn.getForeignColumnsForWhere(type));
			args.addAll(refTable.getPrimaryValuesForWhere(value));
		} else {
			where.add(String.format("%s " + type.conn + " ?", column));
			args.add("" + value);
		}
		return this;
	}

	public Query groupBy(String... columns) {
		// A foreign key name expands to its derived columns, so groupBy("owner") gives "owner_id,
		// owner_code". Each call replaces the earlier value, unless nothing is given.
		List<String> groupBy = getColumnsGroupOrder(columns);
		if (groupBy.size() == 0) {
			return this;
		}
		groupby = TextUtils.join(", ", groupBy.toArray());
		return this;
	}

	public Query orderBy(String... columns) {
		List<String> orderBy = getColumnsGroupOrder(columns);
		if (orderBy.size() == 0) {
			return this;
		}
		orderby = TextUtils.join(", ", orderBy.toArray());
		return this;
	}

	public Query limit(int limit) {
		return limit(limit, -1);
	}

	/**
	 * An offset of -1 means no OFFSET clause.
	 */
	public Query limit(int limit, int offset) {
		this.limit = new Limit(limit, offset);
		return this;
	}

	/**
	 * Plain column names pass through unchanged.
	 */
	private List<String> getColumnsGroupOrder(String... columns) {
		List<String> cols = new LinkedList<String>();
		for (String column : columns) {
			AColumn c = table.foreignKeysMap.get(column);
			if (c != null) {
				cols.addAll(c.getForeignColumns());
			} else {
				cols.add(column);
			}
		}
		return cols;
	}

	private String getWhere() {
		// Empty clauses and arguments come back as null so that the query leaves them out.
		if (where.size() == 0) {
			return null;
		}
		return TextUtils.join(" AND ", where.toArray());
	}

	private String[] getArgs() {
		if (args.size() == 0) {
			return null;
		}
		return args.toArray(new String[0]);
	}

	private String getHaving() {
		if (having.size() == 0) {
			return null;
		}
		return TextUtils.join(" AND ", having.toArray());
	}

	private String getLimit() {
		if (limit == null) {
			return null;
		}
		// An offset of -1 means none. Limit 10 with offset 20 gives "10 OFFSET 20"; query adds
		// the LIMIT keyword itself.
		return limit.getOffset() == -1 ? String.format("%d",
				limit.getLimit()) : String.format("%d OFFSET %d",
				limit.getLimit(), limit.getOffset());
	}

	public SmartCursor findCursor() {
		// The cursor is wrapped with the table so that rows can be mapped back to model fields.
		return new SmartCursor(table.databaseInstance.query(distinct,
				table.tableName, table.columnsForSelect, getWhere(), getArgs(),
				groupby, getHaving(), orderby, getLimit()), table);
	}

	public List<T> findList() {
		// Each row becomes a new model instance, in cursor order, and the cursor is closed after
		// the loop.
		List<T> toReturn = new LinkedList<T>();
		SmartCursor smartCursor = findCursor();
		if (smartCursor.moveToFirst()) {
			while (!smartCursor.isAfterLast()) {
				T obj = loadDataFromCursor(null, smartCursor);
				smartCursor.moveToNext();
				toReturn.add(obj);
			}
		}
		smartCursor.close();
		return toReturn;
	}

	public void findInBackground(SmartQuery.CallbackFind<T> callbackFind) {
		// Wraps findList as the job given to SmartQuery.findInBackground, which delivers the
		// result to callbackFind.
		SmartQuery.findInBackground(new SmartQuery.FindInBackgroundJob<T>() {

			@Override
			public List<T> backgroundJob() {
				return findList();
			}
		}, callbackFind);
	}

	public void fetch(T obj) {
		// Only the first matching row is copied into obj; if there is none, obj is left as it was.
		SmartCursor smartCursor = findCursor();
		if (smartCursor.moveToFirst()) {
			loadDataFromCursor(obj, smartCursor);
		}
		smartCursor.close();
	}

	/**
	 * A null obj means a fresh instance is created. A non-null obj is filled in place without
	 * touching its primary keys.
	 */
	@SuppressWarnings("unchecked")
	private T loadDataFromCursor(T obj, SmartCursor smartCursor) {
		boolean fetch = obj != null;
		if (!fetch) {
			obj = (T) LibUtils.createInstanceOf(table.modelClass);
		}
		try {
			// Load primary keys
			if (!fetch) {
				for (AColumn c : table.primaryKeys) {
					c.field.setAccessible(true);
					c.field.set(obj, smartCursor.getObject(c.getName(),
							c.field.getType()));
				}
			}

			// Load columns
			for (AColumn c : table.columns) {
				c.field.setAccessible(true);
				c.field.set(obj, smartCursor.getObject(c.getName(),
						c.field.getType()));
			}

			// Create empty referenced objects for reference columns
			for (AColumn c : table.foreignKeys) {
				c.field.setAccessible(true);
				c.field.set(obj, smartCursor.getReferenceWithoutData(c));
			}
			// Marks the object as persisted so that the bind step does not insert it again when it
			// is referenced.
			obj.setInDatabase(true);
		} catch (IllegalAccessException e) {
			// On an access failure the error is printed and the partly filled object is still
			// returned.
			e.printStackTrace();
		}
		return obj;
	}
}
