/*
 * Supplies the shared machinery for one SQLite table behind a content provider. Subclasses name
 * the table, describe its columns and supply a compiled insert, and this class turns that into URI
 * matching, MIME types and query, insert, update and delete operations. addUris must run with the
 * provider authority before getCode or getType give useful results. onCreate must run with both
 * database handles before any data method, and onDestroy closes the statements compiled there. The
 * nested Builder and Column produce the CREATE TABLE script and, as they do, fill the column map
 * and writable-column sets that the subclass returns from its abstract getters.
 */
package com.galnevik.internal.common.provider;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.CrossProcessCursorWrapper;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public abstract class BaseTableProvider {

    // <editor-fold defaultstate="collapsed" desc="Static constants">
    private static final String CONTENT_TYPE_PREFIX = "vnd.android.cursor.dir/vnd.";
    /**
     * MIME prefixes: the dir form is used for whole-table URIs and the item form for single-row
     * URIs, and addUris appends the company segment and row name to each.
     */
    private static final String CONTENT_ITEM_TYPE_PREFIX = "vnd.android.cursor.item/vnd.";

    /**
     * Type clause given to the _id column that every Builder adds first.
     */
    private static final String PRIMARY_KEY_AUTOINCREMENT = "INTEGER PRIMARY KEY AUTOINCREMENT";
    /**
     * Constraint texts meant for Column.desc, which the Builder appends after the column type.
     */
    protected static final String NOT_NULL_UNIQUE = "NOT NULL UNIQUE";
    protected static final String NOT_NULL = "NOT NULL";
    protected static final String UNIQUE = "UNIQUE";
    /**
     * Appended to a column name to form a sort order, e.g. "name" plus DESC_SORT_ORDER_SUFFIX
     * gives "name DESC".
     */
    public static final String DESC_SORT_ORDER_SUFFIX = " DESC";
    public static final String ASC_SORT_ORDER_SUFFIX = " ASC";

    /**
     * Match codes registered in addUris and returned by getCode; any other URI yields
     * UriMatcher.NO_MATCH, which is -1.
     */
    public static final int TYPE_DIR = 0;
    public static final int TYPE_ITEM = 1;
    // </editor-fold>

    private SQLiteDatabase mReadableDatabase = null;
    /**
     * Both handles stay null until onCreate. Every query reads through the readable one, while
     * deletes, updates and the statements compiled in onCreate use the writable one.
     */
    private SQLiteDatabase mWritableDatabase = null;
    /**
     * MIME types built by addUris; until then getType returns null for both codes.
     */
    private String mContentType = null;
    private String mContentItemType = null;

    /**
     * The root is NO_MATCH, so any URI not registered in addUris matches -1.
     */
    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * The initializer runs during BaseTableProvider's constructor, before any subclass field
     * initializer. An override of getSupportedQueryParams must therefore not depend on subclass
     * instance fields. Duplicate names collapse in the set.
     */
    private final HashSet<String> mAllowedQueryParameters = new HashSet<String>() {{
        for (String column : getSupportedQueryParams()) {
            add(column);
        }
    }};

    // <editor-fold defaultstate="collapsed" desc="Pre-compiled statements">
    private SQLiteStatement mDeleteStatement = null;
    /**
     * Compiled in onCreate against the writable database and reused on each call; the _data
     * statement stays null when compiling it fails.
     */
    private SQLiteStatement mGetDataStatement = null;
    // </editor-fold>

    @NonNull
    public abstract String getTableName();

    /**
     * Used as the last segment of both MIME types, after the company segment.
     */
    @NonNull
    public abstract String getRowName();

    /**
     * Maps each column name to its 1-based position as the Builder assigns it. checkProjection
     * uses the keys, and insert uses the values as bind indexes.
     */
    @NonNull
    public abstract ArrayMap<String, Integer> getColumnsMap();

    /**
     * Names of the columns given level 2 in the Builder, _id included.
     */
    @NonNull
    public abstract Set<String> getProviderWritableColumns();

    /**
     * Names of the columns given level 1 in the Builder.
     */
    @NonNull
    public abstract Set<String> getSyncWritableColumns();

    /**
     * The statement's ? placeholders must follow the column map's order, because insert binds each
     * value at its column's position from that map.
     */
    @NonNull
    public abstract SQLiteStatement getInsertStatement();

    public boolean writingAllowedOnlyForSyncAdapter() {
        return true;
    }

    /**
     * Registers the table path for the whole table and path/# for one row, where # matches a
     * numeric segment, then builds both MIME types. For row name "note", the item type is the item
     * prefix, the company segment, a dot and "note". Returns the table name.
     */
    public final String addUris(@NonNull String authority) {
        final String companyName = getCompanyName();
        final String path = getTableName();
        final String rowName = getRowName();

        mUriMatcher.addURI(authority, path, TYPE_DIR);
        mUriMatcher.addURI(authority, path + "/#", TYPE_ITEM);

        mContentType = CONTENT_TYPE_PREFIX + companyName + "." + rowName;
        mContentItemType = CONTENT_ITEM_TYPE_PREFIX + companyName + "." + rowName;

        return path;
    }

    /** Returns the second segment of the package name. */
    @NonNull
    public static String getCompanyName() {
        String cName = "com.galnevik.internal.common";

        // Takes the text between the first and second dot: for "a.b.c", start is 2, end is 3 and
        // the result is "b".
        int start = cName.indexOf(".") + 1;
        int end = cName.indexOf(".", start);

        return cName.substring(start, end);
    }

    /**
     * True only for URIs matched by the path/# pattern.
     */
    public final boolean isItem(@NonNull Uri uri) {
        return getCode(uri) == TYPE_ITEM;
    }

    public final int getCode(@NonNull Uri uri) {
        return mUriMatcher.match(uri);
    }

    /**
     * Returns null for NO_MATCH or any other unknown code.
     */
    @Nullable
    public final String getType(final int code) {
        switch (code) {
            case TYPE_DIR:
                return mContentType;
            case TYPE_ITEM:
                return mContentItemType;
            default:
                return null;
        }
    }

    /**
     * Returns the live set, so changes made through it persist for later callers.
     */
    @NonNull
    public final HashSet<String> getAllowedQueryParams() {
        return mAllowedQueryParameters;
    }

    /**
     * The default is no parameters; see the note on the field about when this runs.
     */
    @NonNull
    protected String[] getSupportedQueryParams() {
        return new String[0];
    }

    /**
     * Keeps both handles and compiles the id-based statements, so it must run before query,
     * insert, delete, update or blobFileDescriptorForQuery. The delete statement has no fallback,
     * so compiling it needs the table with its _id column to exist already.
     */
    public void onCreate(@NonNull SQLiteDatabase readableDatabase, @NonNull SQLiteDatabase writableDatabase) {
        mReadableDatabase = readableDatabase;
        mWritableDatabase = writableDatabase;

        mDeleteStatement = writableDatabase
                .compileStatement("DELETE FROM " + getTableName() + " WHERE _id=?;");

        try {
            mGetDataStatement = writableDatabase
                    .compileStatement("SELECT _data FROM " + getTableName() + " WHERE _id=? LIMIT 1;");
        } catch (SQLException e) {
            // the table has no _data column
        }
    }

    public final SQLiteDatabase getReadableDatabase() {
        return mReadableDatabase;
    }

    public final SQLiteDatabase getWritableDatabase() {
        return mWritableDatabase;
    }

    /**
     * Must follow onCreate, since the delete statement is closed without a null check; setting the
     * fields to null drops the closed statements.
     */
    protected void onDestroy() {
        mDeleteStatement.close();
        mDeleteStatement = null;

        if (mGetDataStatement != null) {
            mGetDataStatement.close();
            mGetDataStatement = null;
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Default content provider actions">
    @NonNull
    public Cursor query(@NonNull String id, @Nullable String[] projection, @Nullable CancellationSignal signal) {
        // A signal that was already canceled stops the query here with OperationCanceledException;
        // below API 16 the signal is ignored throughout.
        if (signal != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            signal.throwIfCanceled();
        }

        // Rejects unknown column names before they are written into the SQL text.
        checkProjection(projection);

        // A null or empty projection selects every column. For {"title", "date"} the SQL is SELECT
        // title, date FROM the table WHERE _id=?, with the id bound as the only argument rather
        // than spliced into the text.
        String baseSql = projection != null && projection.length != 0 ?
                appendColumns("SELECT ", projection) : "SELECT " + "* ";
        final String sql = baseSql +
                "FROM " + getTableName()
                + " WHERE _id=?";
        return rawQueryCompat(sql, new String[]{id}, signal);
    }

    @NonNull
    private Cursor rawQueryCompat(@NonNull String sql, @Nullable String[] selectionArgs, @Nullable CancellationSignal signal) {
        // rawQuery with a CancellationSignal exists only from API 16, so older devices run the
        // query without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return rawQueryJellyBean(sql, selectionArgs, signal);
        } else {
            return rawQueryBase(sql, selectionArgs);
        }
    }

    private Cursor rawQueryBase(@NonNull String sql, @Nullable String[] selectionArgs) {
        return mReadableDatabase.rawQuery(sql, selectionArgs);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Cursor rawQueryJellyBean(@NonNull String sql, @Nullable String[] selectionArgs, @Nullable CancellationSignal signal) {
        return mReadableDatabase.rawQuery(sql, selectionArgs, signal);
    }

    @NonNull
    public Cursor query(@Nullable String selection,
                        @Nullable String[] selectionArgs,
                        @Nullable String sortOrder,
                        @Nullable String[] projection,
                        @Nullable CancellationSignal signal) {
        if (signal != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            signal.throwIfCanceled();
        }

        // Same column check as the id query; the builder then forms the SELECT from the selection
        // and sort order, with no grouping or limit.
        checkProjection(projection);

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(getTableName());

        return queryCompat(queryBuilder, mReadableDatabase,
                projection, selection, selectionArgs, null, null, sortOrder, null, signal);
    }

    private Cursor queryCompat(@NonNull SQLiteQueryBuilder builder,
                               @NonNull SQLiteDatabase database,
                               @Nullable String[] projection,
                               @Nullable String selection,
                               @Nullable String[] selectionArgs,
                               @Nullable String groupBy,
                               @Nullable String having,
                               @Nullable String sortOrder,
                               @Nullable String limit,
                               @Nullable CancellationSignal signal) {
        // Picks the overload by API level, as rawQueryCompat does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return queryJellyBean(builder, database, projection, selection, selectionArgs, groupBy, having, sortOrder, limit, signal);
        } else {
            return queryBase(builder, database, projection, selection, selectionArgs, groupBy, having, sortOrder, limit);
        }
    }

    private Cursor queryBase(@NonNull SQLiteQueryBuilder builder,
                             @NonNull SQLiteDatabase database,
                             @Nullable String[] projection,
                             @Nullable String selection,
                             @Nullable String[] selectionArgs,
                             @Nullable String groupBy,
                             @Nullable String having,
                             @Nullable String sortOrder,
                             @Nullable String limit) {
        return builder.query(getReadableDatabase(),
                projection,
                selection, selectionArgs,
                groupBy, having,
                sortOrder,
                limit);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Cursor queryJellyBean(@NonNull SQLiteQueryBuilder builder,
                                  @NonNull SQLiteDatabase database,
                                  @Nullable String[] projection,
                                  @Nullable String selection,
                                  @Nullable String[] selectionArgs,
                                  @Nullable String groupBy,
                                  @Nullable String having,
                                  @Nullable String sortOrder,
                                  @Nullable String limit,
                                  @Nullable CancellationSignal signal) {
        return builder.query(getReadableDatabase(),
                projection,
                selection, selectionArgs,
                groupBy, having,
                sortOrder,
                limit, signal);
    }

    /**
     * A null projection passes. Null entries in the array are skipped, and any other name absent
     * from the column map throws IllegalArgumentException.
     */
    private void checkProjection(@Nullable String[] projection) {
        if (projection == null) {
            return;
        }

        final ArrayMap<String, Integer> columns = getColumnsMap();
        for (String column : projection) {
            if (column != null && !columns.containsKey(column)) {
                throw new IllegalArgumentException("Invalid column " + column);
            }
        }
    }

    @NonNull
    private static String appendColumns(@NonNull String baseSql, @NonNull String[] columns) {
        // A separator is added only once the text has grown past its starting length, so nulls
        // leave no stray commas. "SELECT " with {"a", null, "b"} gives "SELECT a, b ", and the
        // trailing space lets FROM follow directly.
        final int baseLength = baseSql.length();
        for (int i = 0; i < columns.length; i++) {
            String column = columns[i];
            if (column != null) {
                if (baseSql.length() > baseLength) {
                    baseSql += ", ";
                }

                baseSql += column;
            }
        }

        return baseSql + " ";
    }

    @NonNull
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // The subclass's statement is reused across calls, so old bindings are cleared first;
        // columns missing from values then insert as NULL.
        final SQLiteStatement insertStatement = getInsertStatement();
        insertStatement.clearBindings();

        if (values != null) {
            Set<Map.Entry<String, Object>> valueEntries = values.valueSet();

            for (Map.Entry<String, Object> entry : valueEntries) {
                final String key = entry.getKey();
                // The column map position is the bind index, e.g. the first column added after _id
                // is bound at 2.
                final Integer programIndex = getColumnsMap().get(key);
                final Object object = entry.getValue();

                DatabaseUtils.bindObjectToProgram(insertStatement, programIndex, object);
            }
        }

        final long id = insertStatement.executeInsert();
        // executeInsert returns -1 when no row was inserted. Otherwise the new row id is appended
        // to the given URI, so id 5 adds a "/5" segment.
        if (id == -1) {
            throw new RuntimeException("Error during insertion " + uri);
        }

        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Reuses the compiled DELETE, and a non-numeric id throws NumberFormatException from
     * parseLong. Returns the number of rows removed, 0 or 1 since _id is unique.
     */
    public int delete(@NonNull String id) {
        mDeleteStatement.clearBindings();
        mDeleteStatement.bindLong(1, Long.parseLong(id));

        return mDeleteStatement.executeUpdateDelete();
    }

    /**
     * A null selection deletes every row of the table.
     */
    public int delete(@Nullable String selection, @Nullable String[] selectionArgs) {
        return getWritableDatabase().delete(getTableName(), selection, selectionArgs);
    }

    /**
     * The id is bound as a string argument to _id=?.
     */
    public int update(@NonNull String id, @NonNull ContentValues values) {
        return getWritableDatabase().update(getTableName(), values, "_id=?", new String[]{id});
    }

    /**
     * A null selection updates every row of the table.
     */
    public int update(@Nullable String selection, @Nullable String[] selectionArgs, @NonNull ContentValues values) {
        return getWritableDatabase().update(getTableName(), values, selection, selectionArgs);
    }

    /**
     * Returns null when onCreate could not compile the _data statement; otherwise the matching
     * row's _data value comes back as a file descriptor.
     */
    public ParcelFileDescriptor blobFileDescriptorForQuery(@NonNull String id) {
        if (mGetDataStatement != null) {
            return DatabaseUtils.blobFileDescriptorForQuery(mGetDataStatement, new String[]{id});
        }

        return null;
    }

    /**
     * Offers no stream types, whatever the arguments.
     */
    @NonNull
    public String[] getStreamTypes(int nota, String mimeTypeFilter) {
        return new String[0];
    }
    // </editor-fold>

    private static final class OpenableCursorFactory implements SQLiteDatabase.CursorFactory {

        /**
         * Wraps each SQLiteCursor in a CrossProcessCursorWrapper whose getString only delegates to
         * the wrapped cursor.
         */
        @Override
        public final Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
            return new OpenableSQLiteCursor(masterQuery, editTable, query);
        }

        private static final class OpenableSQLiteCursor extends CrossProcessCursorWrapper {

            OpenableSQLiteCursor(SQLiteCursorDriver sqLiteCursorDriver, String name, SQLiteQuery sqLiteQuery) {
                super(new SQLiteCursor(sqLiteCursorDriver, name, sqLiteQuery));
            }

            @Override
            public final String getString(int columnIndex) {
                return super.getString(columnIndex);
            }

        }

    }

    // <editor-fold defaultstate="collapsed" desc="TableScript builder">
    @Keep
    @KeepPublicProtectedClassMembers
    protected static final class Builder {

        /**
         * These are the caller's own map and sets, written in place, so they hold the column data
         * as soon as each column is added.
         */
        private final StringBuilder mScriptBuilder;
        private final ArrayMap<String, Integer> mColumnsMap;
        private final Set<String> mProviderColumns;
        private final Set<String> mSyncColumns;

        /**
         * Opens the script and adds _id first, so _id takes position 1 and counts as a provider
         * column, and later columns start at position 2.
         */
        public Builder(@NonNull String tableName,
                       @NonNull ArrayMap<String, Integer> outColumnsMap,
                       @NonNull Set<String> outProviderColumns,
                       @NonNull Set<String> outSyncColumns) {
            mScriptBuilder = new StringBuilder("CREATE TABLE " + tableName + " (");
            mColumnsMap = outColumnsMap;
            mProviderColumns = outProviderColumns;
            mSyncColumns = outSyncColumns;

            column(new Column("_id", PRIMARY_KEY_AUTOINCREMENT)
                    .desc(NOT_NULL_UNIQUE)
                    .level(2));
        }

        public final Builder column(@NonNull final Column column) {
            // Positions follow call order from 1, matching SQLite's 1-based bind indexes.
            mColumnsMap.put(column.mName, mColumnsMap.size() + 1);

            mScriptBuilder.append(column.mName);
            mScriptBuilder.append(" ");
            mScriptBuilder.append(column.mType);

            // With a foreign table the column reads, e.g., "owner_id INTEGER REFERENCES owner
            // (_id) ON DELETE CASCADE".
            if (!TextUtils.isEmpty(column.mForeign)) {
                mScriptBuilder
                        .append(" REFERENCES ").append(column.mForeign)
                        .append(" (").append("_id").append(") ON DELETE CASCADE");
            }

            if (!TextUtils.isEmpty(column.mDesc)) {
                mScriptBuilder.append(" " + column.mDesc);
            }

            // Every column ends with a comma, and build removes the last one.
            mScriptBuilder.append(",");

            // level 1: sync adapter columns, level 2: provider columns
            switch (column.mLevel) {
                // Level 0, the default, lands in neither set.
                case 1:
                    mSyncColumns.add(column.mName);
                    break;
                case 2:
                    mProviderColumns.add(column.mName);
                    break;
            }

            return this;
        }

        /**
         * Swaps the final comma for ");": with only _id, table t gives CREATE TABLE t (_id INTEGER
         * PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE);. The buffer is then emptied, so build is
         * meant to run once; a second call on the empty buffer throws from deleteCharAt.
         */
        public final String build() {
            mScriptBuilder.deleteCharAt(mScriptBuilder.length() - 1);
            mScriptBuilder.append(");");

            String outScript = mScriptBuilder.toString();
            mScriptBuilder.setLength(0);

            return outScript;
        }

    }

    @Keep
    @KeepPublicProtectedClassMembers
    protected static final class Column {
        /**
         * Optional parts stay null or 0 unless set, and column treats an empty desc or foreign
         * name like null.
         */
        private String mDesc = null;
        private String mForeign = null;
        private int mLevel = 0;
        private final String mName;
        private final String mType;

        public Column(@NonNull String name, @NonNull String type) {
            mName = name;
            mType = type;
        }

        public final Column desc(@NonNull String desc) {
            mDesc = desc;
            return this;
        }

        /**
         * 1 marks a sync adapter column, 2 a provider column, and any other value neither.
         */
        public final Column level(int level) {
            mLevel = level;
            return this;
        }

        public final Column foreign(@NonNull String foreignTableName) {
            mForeign = foreignTableName;
            return this;
        }

    }
    // </editor-fold>

}
