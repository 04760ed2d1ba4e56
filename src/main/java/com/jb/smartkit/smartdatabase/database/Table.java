/*
 * Maps an annotated SmartModel class to one SQLite table and runs its row operations through
 * precompiled statements. The constructor reflects over the class's @Column fields, sorts them
 * into primary-key, plain and reference (SmartModel-typed) columns, and registers the table in a
 * static class-to-table cache. create() builds the CREATE TABLE text and gives each column its
 * bind position, prepareUtils builds the ordered column list, and the prepare methods compile
 * statements from it, so prepareUtils must run before prepareInsert. Every referenced table must
 * already be cached before create or prepareInsert runs. The synchronized insert, update, delete,
 * count and exists methods rebind those shared statements on each call.
 */
package com.jb.smartkit.smartdatabase.database;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.jb.smartkit.smartdatabase.annotations.datasmart.Column;
import com.jb.smartkit.smartdatabase.annotations.datasmart.TableName;
import com.jb.smartkit.smartdatabase.utils.LibUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class Table {

    private static final String INSERT_QUERY = "INSERT OR REPLACE INTO %s (%s) values (%s);";
    private static final String DELETE_BY_PRIMARY_KEYS_QUERY = "DELETE FROM %s WHERE %s;";
    private static final String DELETE_BY_WHERE_QUERY = "DELETE FROM %s WHERE ?;";
    private static final String UPDATE_BY_PRIMARY_KEYS_QUERY = "UPDATE %s SET %s WHERE %s;";

    private static final String COUNT_ALL_QUERY = "SELECT COUNT(*) FROM %s;";
    private static final String COUNT_WHERE_QUERY = "SELECT COUNT(*) FROM %s WHERE ?;";
    private static final String EXISTS_WHERE_QUERY = "SELECT COUNT(*) FROM %s WHERE ? LIMIT 1;";

    /**
     * Keyed by model class and filled by each constructor; create and prepareInsert read it to
     * find the table a reference column points to, and building a second Table for the same class
     * replaces the first entry.
     */
    protected static HashMap<Class<? extends SmartModel>, Table> DATABASE_TABLES_CACHE = new HashMap<>();

    protected String tableName;
    protected List<AColumn> columns = new LinkedList<>();
    protected List<AColumn> primaryKeys = new LinkedList<>();
    protected List<AColumn> foreignKeys = new LinkedList<>();
    protected Map<String, AColumn> foreignKeysMap = new HashMap<>();
    protected Class<? extends SmartModel> modelClass;
    /**
     * Column names in bind order: primary keys, then plain columns, then every name a reference
     * column expands to; it is the INSERT column list, so it must follow the same order that
     * insert binds in.
     */
    protected String[] columnsForSelect;

    private SQLiteStatement insertStatement;
    private SQLiteStatement deleteStatementByPrimaryKey;
    private SQLiteStatement deleteStatementByWhere;
    private SQLiteStatement updateStatementByPrimaryKey;

    private SQLiteStatement countStatementAll;
    private SQLiteStatement countStatementWhere;
    private SQLiteStatement existsStatementWhere;

    protected SQLiteDatabase databaseInstance;

    private SharedPreferences sharedPreferences;

    protected Table(final Class<? extends SmartModel> modelClass, SharedPreferences preferences) {
        TableName tableName = modelClass.getAnnotation(TableName.class);
        sharedPreferences = preferences;
        this.modelClass = modelClass;

        this.tableName = tableName.value();
        for (Field f : modelClass.getDeclaredFields()) {
            Column columnAnnotation = f.getAnnotation(Column.class);
            if (columnAnnotation != null) {
                AColumn column = new AColumn(sharedPreferences, f, columnAnnotation);
                if (columnAnnotation.primaryKey()) {
                    primaryKeys.add(column);
                    column.restorePrimaryKey(this.tableName);
                } else if (SmartModel.class.isAssignableFrom(f.getType())) {
                    foreignKeys.add(column);
                    foreignKeysMap.put(column.getName(), column);
                    column.setReference(true);
                } else {
                    columns.add(column);
                }
            }
        }
        DATABASE_TABLES_CACHE.put(modelClass, this);
    }

    /**
     * Indices are 1-based SQLite bind positions. Example: two keys, one plain column and one
     * reference to a table with two keys give the keys positions 1 and 2, the plain column 3, and
     * the reference 4, after which the index jumps to 6. With one key the key is defined inline;
     * with several, a composite PRIMARY KEY clause is appended.
     */
    protected String create() {
        List<String> elements = new LinkedList<>();
        int index = 1;
        for (AColumn column : primaryKeys) {
            elements.add(column.columnDefPrimary(primaryKeys.size() == 1));
            column.setIndex(index++);
        }
        for (AColumn column : columns) {
            elements.add(column.columnDef());
            column.setIndex(index++);
        }
        for (AColumn column : foreignKeys) {
            Table foreignTable = Table.DATABASE_TABLES_CACHE.get(column.field.getType());
            elements.add(column.columnDefForeign(foreignTable));
            // A reference takes one start position but advances the index by the referenced
            // table's key count, because it spans one position per key of that table; a referenced
            // class missing from the cache throws NullPointerException here.
            column.setIndex(index);
            index += foreignTable.primaryKeys.size();
        }
        // Foreign-key constraints go after every column definition because SQL requires table
        // constraints to follow the columns.
        for (AColumn column : foreignKeys) {
            elements.add(column.getForeignConstraints(Table.DATABASE_TABLES_CACHE.get(column.field.getType())));
        }

        if (primaryKeys.size() > 1) {
            List<String> primCols = new LinkedList<>();
            for (AColumn column : primaryKeys) {
                primCols.add(column.getName());
            }
            elements.add(String.format("PRIMARY KEY(%s)", TextUtils.join(", ", primCols)));
        }

        return String.format("CREATE TABLE IF NOT EXISTS %s(%s);", tableName, TextUtils.join(", ", elements));
    }

    protected void prepareUtils() {
        List<String> columnsNames = new LinkedList<>();
        for (AColumn column : primaryKeys) {
            columnsNames.add(column.getName());
        }
        for (AColumn column : columns) {
            columnsNames.add(column.getName());
        }
        for (AColumn column : foreignKeys) {
            columnsNames.addAll(column.getForeignColumns());
        }
        columnsForSelect = columnsNames.toArray(new String[]{});
    }

    /**
     * The placeholder count is keys plus plain columns plus the sum of the referenced tables' key
     * counts; for example one key, two columns and one reference to a two-key table give five
     * placeholders. It must match the number of names in columnsForSelect. OR REPLACE overwrites a
     * row with the same key instead of failing.
     */
    protected void prepareInsert(SQLiteDatabase database) {
        List<String> q = new LinkedList<>();
        int sepCount = 0;
        for (AColumn column : foreignKeys) {
            Table foreign = DATABASE_TABLES_CACHE.get(column.field.getType());
            sepCount += foreign.primaryKeys.size();
        }
        for (int i = 0; i < primaryKeys.size() + columns.size() + sepCount; i++) {
            q.add("?");
        }
        String qs = TextUtils.join(", ", q);

        String sql = String.format(INSERT_QUERY, tableName, TextUtils.join(", ", columnsForSelect), qs);
        insertStatement = database.compileStatement(sql);
    }

    protected void prepareDelete(SQLiteDatabase database) {
        String deleteByWhereSql = String.format(DELETE_BY_WHERE_QUERY, tableName);

        deleteStatementByWhere = database.compileStatement(deleteByWhereSql);

        List<String> cols = new LinkedList<>();
        for (AColumn column : primaryKeys) {
            cols.add(column.getName() + " = ?");
        }

        // Keys are joined with AND, for example "a = ? AND b = ?", with positions in primaryKeys
        // order.
        String deleteByPrimaryKeySql = String.format(DELETE_BY_PRIMARY_KEYS_QUERY, tableName, TextUtils.join(" AND ", cols));
        deleteStatementByPrimaryKey = database.compileStatement(deleteByPrimaryKeySql);
    }

    protected void prepareUpdate(SQLiteDatabase database) {
        List<String> primCols = new LinkedList<>();
        List<String> cols = new LinkedList<>();
        for (AColumn column : primaryKeys) {
            primCols.add(column.getName() + " = ?");
        }
        for (AColumn column : columns) {
            cols.add(column.getName() + " = ?");
        }
        for (AColumn column : foreignKeys) {
            cols.add(column.getForeignUpdate());
        }

        // SET lists plain columns and then reference assignments, and WHERE lists the keys last,
        // so updateByPrimaryKey must bind in exactly that order.
        String updateSql = String.format(UPDATE_BY_PRIMARY_KEYS_QUERY, tableName, TextUtils.join(", ", cols), TextUtils.join(" AND ", primCols));
        updateStatementByPrimaryKey = database.compileStatement(updateSql);
    }

    protected void prepareCount(SQLiteDatabase database) {
        String countAllSql = String.format(COUNT_ALL_QUERY, tableName);
        countStatementAll = database.compileStatement(countAllSql);

        String countWhereSql = String.format(COUNT_WHERE_QUERY, tableName);
        countStatementWhere = database.compileStatement(countWhereSql);
    }

    protected void prepareExists(SQLiteDatabase database) {
        String sql = String.format(EXISTS_WHERE_QUERY, tableName);
        existsStatementWhere = database.compileStatement(sql);
    }

    /**
     * A null key throws.
     */
    protected void fetch(SmartModel model) {
        // One equality condition is added per key. An IllegalAccessException is only printed, so
        // that key is skipped and the query runs with fewer conditions.
        Query q = new Query<>(model.getClass(), true);
        for (AColumn column : primaryKeys) {
            try {
                column.field.setAccessible(true);
                Object object = column.field.get(model);
                if (object == null) {
                    throw new RuntimeException("Primary key can not be null when try to fetch");
                } else {
                    q.whereEqual(column.getName(), object);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        q.fetch(model);
    }

    /**
     * For a model not yet stored, each key takes its next value and that value is saved before
     * binding, so the saved counter moves on even if the insert then fails. Binding without a
     * start position relies on the indices set in create. executeInsert returns -1 on failure, and
     * only a success marks the model as stored.
     */
    protected synchronized boolean insert(SmartModel model) throws IllegalAccessException {
        insertStatement.clearBindings();
        for (AColumn column : primaryKeys) {
            if (!model.isInDatabase()) {
                column.nextPrimaryKey(model);
                column.savePrimaryKey(tableName);
            }
            AColumn.bindField(insertStatement, model, column);
        }
        for (AColumn column : columns) {
            AColumn.bindField(insertStatement, model, column);
        }

        for (AColumn column : foreignKeys) {
            AColumn.bindField(insertStatement, model, column);
        }
        boolean toReturn = (insertStatement.executeInsert() != -1);
        if (toReturn) {
            model.setInDatabase(true);
        }
        return toReturn;
    }

    /**
     * Here positions are explicit: bindField returns how many positions the column used, and start
     * advances by that amount. Example: two columns, a two-key reference and one key bind 1 and 2,
     * then 3 and 4, then 5. The result is true only when exactly one row changed.
     */
    protected synchronized boolean updateByPrimaryKey(SmartModel model) {
        int start = 1;
        updateStatementByPrimaryKey.clearBindings();
        for (AColumn column : columns) {
            start += AColumn.bindField(updateStatementByPrimaryKey, model, start, column);
        }
        for (AColumn column : foreignKeys) {
            start += AColumn.bindField(updateStatementByPrimaryKey, model, start, column);
        }
        for (AColumn column : primaryKeys) {
            start += AColumn.bindField(updateStatementByPrimaryKey, model, start, column);
        }
        return updateStatementByPrimaryKey.executeUpdateDelete() == 1;
    }

    /**
     * Keys bind from position 1 in primaryKeys order; the result is true only when exactly one row
     * was removed.
     */
    protected synchronized boolean deleteByPrimaryKey(SmartModel model) {
        int start = 1;
        deleteStatementByPrimaryKey.clearBindings();
        for (AColumn column : primaryKeys) {
            start += AColumn.bindField(deleteStatementByPrimaryKey, model, start, column);
        }
        return deleteStatementByPrimaryKey.executeUpdateDelete() == 1;
    }

    /**
     * Returns true when at least one row was removed.
     */
    protected synchronized boolean deleteByWhereB(String where) {
        return deleteByWhere(where) > 0;
    }

    protected synchronized int deleteByWhere(String where) {
        deleteStatementByWhere.clearBindings();
        deleteStatementByWhere.bindString(1, where);
        return deleteStatementByWhere.executeUpdateDelete();
    }

    protected synchronized long countAll() {
        return countStatementAll.simpleQueryForLong();
    }

    protected synchronized long countWhere(String where) {
        countStatementWhere.clearBindings();
        countStatementWhere.bindString(1, where);
        return countStatementWhere.simpleQueryForLong();
    }

    protected synchronized boolean exists(String where) {
        existsStatementWhere.clearBindings();
        existsStatementWhere.bindString(1, where);
        // COUNT(*) yields the number of all matches; LIMIT 1 does not cap it
        return existsStatementWhere.simpleQueryForLong() >= 1;
    }

    /**
     * Takes an extra reference on the shared database. SQLiteDatabase.close releases one
     * reference, so each openDatabase should be matched by one closeDatabase.
     */
    protected void openDatabase(SQLiteDatabase database) {
        databaseInstance = database;
        databaseInstance.acquireReference();
    }

    protected void closeDatabase() {
        if (databaseInstance != null) {
            databaseInstance.close();
        }
    }

    /**
     * Values become strings through concatenation with "", which uses toString, and follow
     * primaryKeys order. Unlike fetch, an access failure is rethrown here as a RuntimeException.
     */
    protected List<String> getPrimaryValuesForWhere(Object from) {
        List<String> toReturn = new LinkedList<>();
        try {
            for (AColumn column : primaryKeys) {
                column.field.setAccessible(true);
                Object obj = column.field.get(from);
                if (obj == null) {
                    throw new RuntimeException("primary key can not be null if is used in where clause");
                } else {
                    toReturn.add(obj + "");
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new RuntimeException("primary key is not accessible");
        }
        return toReturn;
    }

    /**
     * Builds a blank instance and sets only its key fields, by position in primaryKeys order. Null
     * args are accepted only when the table has no keys; otherwise the argument count must equal
     * the key count, so two keys need exactly two values. Field.set throws
     * IllegalArgumentException for a value of the wrong type.
     */
    protected <T extends SmartModel> T createWithoutData(Object... args) throws IllegalAccessException {
        T obj = (T) LibUtils.createInstanceOf(modelClass);
        if (((args == null) && (primaryKeys.size() == 0)) || ((args != null) && (args.length == primaryKeys.size()))) {
            int i = 0;
            for (AColumn column : primaryKeys) {
                column.field.setAccessible(true);
                column.field.set(obj, args[i++]);
            }
        } else {
            throw new RuntimeException("Invalid number of arguments");
        }
        return obj;
    }

}
