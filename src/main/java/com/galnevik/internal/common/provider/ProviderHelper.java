package com.galnevik.internal.common.provider;

import android.annotation.TargetApi;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

import static android.database.Cursor.FIELD_TYPE_BLOB;
import static android.database.Cursor.FIELD_TYPE_FLOAT;
import static android.database.Cursor.FIELD_TYPE_INTEGER;
import static android.database.Cursor.FIELD_TYPE_NULL;
import static android.database.Cursor.FIELD_TYPE_STRING;

/**
 * Custom Provider Helper.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
@Keep
@KeepPublicProtectedClassMembers
public final class ProviderHelper {

    /** Logger tag. */
    private static final String TAG = ProviderHelper.class.getSimpleName();

    /** Grant access to update etc. that are only allowed to sync adapter. */
    @SuppressWarnings("JavaDoc")
    public static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";

    /**
     * Selection clause for ID's.
     */
    public static final String ID_SELECTION = BaseColumns._ID + "=?";

    /** Where clause for ID's. */
    @SuppressWarnings("JavaDoc")
    public static final String ID_SELECTION_WHERE = "WHERE " + ID_SELECTION;

    // Throws even when reached through reflection, so this holder of static helpers can never be
    // instantiated.
    private ProviderHelper() {
        throw new AssertionError();
    }

    /**
     * Dumps cursor to string.
     *
     * @param cursor Target cursor to dump.
     * @return Cursor content as plain text.
     */
    @NonNull
    public static final String dumpCursorToString(@NonNull final Cursor cursor) {
        // The builder is local to this call, so no state is shared between concurrent dumps.
        final StringBuilder stringBuilder = new StringBuilder();
        dumpCursor(cursor, stringBuilder);
        final String __dump = stringBuilder.toString();
        // Clearing the builder after toString() leaves the returned string intact, because
        // toString() has already produced an independent String.
        stringBuilder.setLength(0);
        return __dump;
    }

    /**
     * Get cursor content as plain text.
     *
     * @param cursor Target cursor to dump.
     * @param sb     String builder to write to.
     */
    private static void dumpCursor(@NonNull final Cursor cursor, @NonNull final StringBuilder sb) {
        sb
                .append("Total: ").append(cursor.getCount())
                .append(" items")
                .append('\n');
        // The dump walks every row, so the caller's position is saved here and restored at the
        // end; callers see the cursor where they left it.
        final int __oldpos = cursor.getPosition();
        // Position -1 is "before first", so the first moveToNext() lands on row 0 and an empty
        // cursor prints only the header.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            dumpCurrentRow(cursor, sb);
        }
        cursor.moveToPosition(__oldpos);
    }

    /**
     * Dump current cursor's row as plain text.
     *
     * @param cursor Target cursor to dump its row.
     * @param sb     String builder to write to.
     */
    private static void dumpCurrentRow(@NonNull final Cursor cursor, @NonNull final StringBuilder sb) {
        final String[] __names = cursor.getColumnNames();
        sb
                .append("   ").append(cursor.getPosition()).append(" {");
        String __val;
        for (int i = 0, length = __names.length; i < length; i++) {
            // Reset for every column, so a failure in one column never shows the previous column's
            // value.
            __val = "<unprintable>";
            try {
                // getString() may throw SQLiteException for a column it cannot convert, for
                // example a blob; that column then prints as "<unprintable>".
                __val = cursor.getString(i);
            } catch (SQLiteException ignored) {
            }
            sb
                    .append(__names[i])
                    .append('=').append(__val).append("; ");
        }
        // Drops the trailing "; " of the last column. For a row at position 0 with _id=1 and
        // name=a the result is "   0 {_id=1; name=a}\n".
        sb
                .deleteCharAt(sb.length() - 1).deleteCharAt(sb.length() - 1)
                .append("}\n");
    }

    /**
     * Effectively performs snapshot of cursor's row. Returns ContentValues containing the same
     * data, copied according to each column's type.
     *
     * @param cursor Target row to work with.
     * @param target Values storage that receives content. Operation performed just writing values,
     *               so other existing data is kept.
     * @return Values.
     */
    @NonNull
    public static final ContentValues cursorRowToContentValues(
            @NonNull final Cursor cursor,
            @NonNull final ContentValues target
    ) {
        // Reads only the row the cursor is currently on, so the caller must position it first.
        // Keys already in target that match no column are left untouched.
        for (int i = 0, length = cursor.getColumnNames().length; i < length; i++) {
            String __colname = cursor.getColumnName(i);
            // Integers are always copied as long and floats as double, whatever width the column
            // declares. A type outside these five cases writes nothing for that column.
            switch (cursor.getType(i)) {
                case FIELD_TYPE_BLOB:
                    target.put(__colname, cursor.getBlob(i));
                    break;
                case FIELD_TYPE_FLOAT:
                    target.put(__colname, cursor.getDouble(i));
                    break;
                case FIELD_TYPE_INTEGER:
                    target.put(__colname, cursor.getLong(i));
                    break;
                case FIELD_TYPE_STRING:
                    target.put(__colname, cursor.getString(i));
                    break;
                case FIELD_TYPE_NULL:
                    // A NULL column keeps its key with a null value, unlike cursorRowToBundle,
                    // which removes the key.
                    target.putNull(__colname);
                    break;
            }
        }
        return target;
    }

    /**
     * Effectively performs snapshot of cursor's row. Returns Bundle containing the same
     * data, copied according to each column's type. Null columns are removed from the bundle.
     *
     * @param cursor Target row to work with.
     * @param target Bundle storage that receives content. Operation performed just writing values,
     *               so other existing data is kept.
     * @return Values.
     */
    @NonNull
    public static final Bundle cursorRowToBundle(
            @NonNull final Cursor cursor,
            @NonNull final Bundle target
    ) {
        // Same row rule as cursorRowToContentValues: only the current row is read, and unrelated
        // keys in target survive.
        for (int i = 0, length = cursor.getColumnNames().length; i < length; i++) {
            String __colname = cursor.getColumnName(i);
            switch (cursor.getType(i)) {
                case FIELD_TYPE_BLOB:
                    target.putByteArray(__colname, cursor.getBlob(i));
                    break;
                case FIELD_TYPE_FLOAT:
                    target.putDouble(__colname, cursor.getDouble(i));
                    break;
                case FIELD_TYPE_INTEGER:
                    target.putLong(__colname, cursor.getLong(i));
                    break;
                case FIELD_TYPE_STRING:
                    target.putString(__colname, cursor.getString(i));
                    break;
                case FIELD_TYPE_NULL:
                    // A NULL column removes any existing key of that name, so a stale value from
                    // an earlier row cannot remain in a reused bundle.
                    target.remove(__colname);
                    break;
            }
        }
        return target;
    }

    /**
     * Get value from cursor in Object format.
     *
     * @param cursor Cursor to work at.
     * @param column Column index.
     * @return Value at specified column, or null.
     */
    public static final Object cursorRowToObject(@NonNull final Cursor cursor, final int column) {
        Object __v = null;
        // FIELD_TYPE_NULL, like any unlisted type, falls through and returns null. Callers cannot
        // tell a SQL NULL from an unknown type.
        switch (cursor.getType(column)) {
            case FIELD_TYPE_BLOB:
                __v = cursor.getBlob(column);
                break;
            case FIELD_TYPE_FLOAT:
                __v = cursor.getDouble(column);
                break;
            case FIELD_TYPE_INTEGER:
                __v = cursor.getLong(column);
                break;
            case FIELD_TYPE_STRING:
                __v = cursor.getString(column);
                break;
        }
        return __v;
    }

    /**
     * Set additional Uri parameter to grant access to views etc. that are only allowed
     * for synchronizers.
     */
    public static Uri.Builder asSyncAdapter(@NonNull final Uri.Builder uribuilder) {
        return uribuilder.appendQueryParameter(CALLER_IS_SYNCADAPTER, "true");
    }

    /**
     * Compat closer for {@link ContentProviderClient} since {@link ContentProviderClient#close()}
     * is required API 24+.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private static void closeNougat(@NonNull final ContentProviderClient client) {
        client.close();
    }

    /**
     * Compat closer for {@link ContentProviderClient} since they added {@link ContentProviderClient#close()}
     * at API 24.
     */
    private static void closeBase(@NonNull final ContentProviderClient client) {
        client.release();
    }

    /**
     * Compat method to close {@link ContentProviderClient} since they added
     * {@link ContentProviderClient#close()} at API 24.
     *
     * @param client Client to close.
     */
    public static void closeCompat(@NonNull final ContentProviderClient client) {
        // release() is used below API 24 and close() from API 24 on. Keeping the newer call in its
        // own method means it is only reached on devices that have it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            closeNougat(client);
        } else {
            closeBase(client);
        }
    }

    /** Builder to make delete request. */
    @SuppressWarnings("WeakerAccess")
    @Keep
    @KeepPublicProtectedClassMembers
    public final static class Delete {

        /** Delete URI. */
        private final Uri mUri;
        private final ContentResolver mContentResolver;
        private final ContentProviderClient mContentProviderClient;

        /**
         * Every public constructor sets exactly one of resolver or client, so one of them is
         * always non-null.
         */
        private Delete(
                @NonNull final Uri uri,
                @Nullable final ContentResolver contentResolver,
                @SuppressWarnings("SameParameterValue") @Nullable final ContentProviderClient contentProviderClient
        ) {
            mUri = uri;
            mContentResolver = contentResolver;
            mContentProviderClient = contentProviderClient;
        }

        public Delete(@NonNull final Uri uri, @NonNull final ContentResolver contentResolver) {
            this(uri, contentResolver, null);
        }

        public Delete(@NonNull final Uri uri, @NonNull final ContentProviderClient contentProviderClient) {
            this(uri, null, contentProviderClient);
        }

        /** Id of the single row to delete, or -1 for none. */
        private long mId = -1;

        /**
         * -1 is the "no id" marker, so a row whose id is -1 cannot be targeted through item().
         */
        public final Delete item(final long id) {
            mId = id;
            return this;
        }

        /** Subset of rows to delete. */
        private ContentSelection mSelection = null;

        public final Delete select(@NonNull final ContentSelection sel) {
            mSelection = sel;
            return this;
        }

        public final int execute() throws RemoteException {
            final String __selection = mSelection != null ? mSelection.getSelection() : null;
            final String[] __selargs = mSelection != null ? mSelection.getSelectionArgs() : null;
            Uri __uri = mUri;
            if (mId != -1) {
                __uri = ContentUris.withAppendedId(__uri, mId);
            }
            __uri = __uri.buildUpon().build();
            // The client takes priority; the resolver is used only when no client was given.
            return mContentProviderClient != null
                    ? mContentProviderClient.delete(__uri, __selection, __selargs)
                    : mContentResolver.delete(__uri, __selection, __selargs);
        }
    }

    /** Builder to make insert request. */
    @Keep
    @KeepPublicProtectedClassMembers
    public final static class Insert {

        /** Insert target URI. */
        private final Uri mUri;
        private final ContentResolver mContentResolver;
        private final ContentProviderClient mContentProviderClient;

        private Insert(
                @NonNull final Uri uri,
                @Nullable final ContentResolver contentResolver,
                @SuppressWarnings("SameParameterValue") @Nullable final ContentProviderClient contentProviderClient
        ) {
            mUri = uri;
            mContentResolver = contentResolver;
            mContentProviderClient = contentProviderClient;
        }

        public Insert(@NonNull final Uri uri, @NonNull final ContentResolver contentResolver) {
            this(uri, contentResolver, null);
        }

        public Insert(@NonNull final Uri uri, @NonNull final ContentProviderClient contentProviderClient) {
            this(uri, null, contentProviderClient);
        }

        /** New values. */
        private ContentValues mValues = null;

        public final Insert values(@NonNull final ContentValues values) {
            mValues = values;
            return this;
        }

        public final long execute() throws RemoteException {
            final Uri __uri = mUri.buildUpon().build();
            final Uri __result = mContentProviderClient != null
                    ? mContentProviderClient.insert(__uri, mValues)
                    : mContentResolver.insert(__uri, mValues);
            if (__result == null) {
                throw new RemoteException();
            }
            // The result is the numeric last path segment of the returned URI. For example,
            // .../items/42 yields 42.
            return ContentUris.parseId(__result);
        }
    }

    /** Builder to make update request. */
    @Keep
    @KeepPublicProtectedClassMembers
    public final static class Update {

        /** Update URI. */
        private final Uri mUri;
        private final ContentResolver mContentResolver;
        private final ContentProviderClient mContentProviderClient;

        private Update(
                @NonNull final Uri uri,
                @Nullable final ContentResolver contentResolver,
                @SuppressWarnings("SameParameterValue") @Nullable final ContentProviderClient contentProviderClient
        ) {
            mUri = uri;
            mContentResolver = contentResolver;
            mContentProviderClient = contentProviderClient;
        }

        public Update(@NonNull final Uri uri, @NonNull final ContentResolver contentResolver) {
            this(uri, contentResolver, null);
        }

        public Update(@NonNull final Uri uri, @NonNull final ContentProviderClient contentProviderClient) {
            this(uri, null, contentProviderClient);
        }

        /** Id of the single row to update, or -1 for none. */
        private long mId = -1;

        public final Update item(final long id) {
            mId = id;
            return this;
        }

        /** New values. */
        private ContentValues mValues = null;

        public final Update values(@NonNull final ContentValues values) {
            mValues = values;
            return this;
        }

        /** Subset of rows to update. */
        private ContentSelection mSelection = null;

        public final Update select(@NonNull final ContentSelection sel) {
            mSelection = sel;
            return this;
        }

        public final int execute() throws RemoteException {
            final String __selection = mSelection != null ? mSelection.getSelection() : null;
            final String[] __selargs = mSelection != null ? mSelection.getSelectionArgs() : null;
            Uri __uri = mUri;
            if (mId != -1) {
                __uri = ContentUris.withAppendedId(__uri, mId);
            }
            __uri = __uri.buildUpon().build();
            return mContentProviderClient != null
                    ? mContentProviderClient.update(__uri, mValues, __selection, __selargs)
                    : mContentResolver.update(__uri, mValues, __selection, __selargs);
        }
    }

    /** Builder of query requests. */
    @SuppressWarnings({"WeakerAccess", "unused"})
    @Keep
    @KeepPublicProtectedClassMembers
    public final static class Query {

        /** Construct request for a given URI. */
        public Query(@NonNull final Uri uri) {
            mUri = uri;
        }

        /** Base query URI. */
        private final Uri mUri;

        /** Set item URI. Force result to be single item. */
        private long mId = -1;

        @NonNull
        public final Query item(final long id) {
            mId = id;
            return this;
        }

        /** Projection (columns set to be retrieved; might be null). */
        private String[] mProjection = null;

        /** Set columns. Null projection allows {@link android.database.sqlite.SQLiteDatabase} to choose. */
        @NonNull
        public final Query columns(@NonNull final String... projection) {
            mProjection = projection;
            return this;
        }

        /** Selection set. */
        private ContentSelection mSelection = null;

        /** Refine selection. */
        @NonNull
        public final Query select(@NonNull final ContentSelection sel) {
            mSelection = sel;
            return this;
        }

        /** Sort order. */
        private String mSortOrder = null;

        /**
         * Set sort order.
         *
         * @param ascending Sort ascending if true, descending otherwise.
         * @param columns   Columns.
         */
        @NonNull
        public final Query sort(final boolean ascending, @NonNull final String... columns) {
            // Produces, for example, "a,b DESC" for sort(false, "a", "b"). In SQL the direction
            // word binds only to the last column, so "a" sorts ascending.
            mSortOrder = new StringBuilder(TextUtils.join(",", columns))
                    .append(" ")
                    .append(ascending ? "ASC" : "DESC")
                    .toString();
            return this;
        }

        /** Limit result. Values less than 1 are ignored. */
        private int mLimit = -1;

        @NonNull
        public final Query limit(@IntRange(from = 1) int limit) {
            // A non-positive value leaves the earlier limit in place. Once set, the limit cannot
            // be cleared through this builder.
            if (limit > 0) {
                mLimit = limit;
            }
            return this;
        }

        /** Offset result. Values less than 1 are ignored. */
        private int mOffset = -1;

        @NonNull
        public final Query offset(@IntRange(from = 1) int offset) {
            // A non-positive value leaves the earlier offset in place, just as with limit().
            if (offset > 0) {
                mOffset = offset;
            }
            return this;
        }

        /**
         * Execute query and get cursor.
         *
         * @throws QueryException Cursor might be null with any connected error.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @NonNull
        private Cursor execute(
                @Nullable final ContentResolver contentResolver,
                @Nullable final ContentProviderClient contentProviderClient,
                @NonNull final CancellationSignal cancellationSignal
        ) throws QueryException {
            final String __selection = mSelection != null ? mSelection.getSelection() : null;
            final String[] __selargs = mSelection != null ? mSelection.getSelectionArgs() : null;
            // Limit and offset are appended to the sort order clause
            final String __sortOrder = mSortOrder == null && mLimit <= 0 && mOffset <= 0 ? null : new StringBuilder()
                    .append(mSortOrder)
                    .append(mLimit > 0 ? " LIMIT " + mLimit : "")
                    .append(mOffset > 0 ? " OFFSET " + mOffset : "")
                    .toString();
            Uri __uri = mUri;
            if (mId != -1) {
                __uri = ContentUris.withAppendedId(__uri, mId);
            }
            __uri = __uri.buildUpon().build();
            Cursor __result = null;
            try {
                // The client takes priority over the resolver. If both are null, the result stays
                // null and a QueryException follows.
                if (contentProviderClient != null) {
                    __result = contentProviderClient.query(__uri, mProjection, __selection, __selargs, __sortOrder, cancellationSignal);
                } else if (contentResolver != null) {
                    __result = contentResolver.query(__uri, mProjection, __selection, __selargs, __sortOrder, cancellationSignal);
                }
            } catch (RemoteException e) {
                // A RemoteException is logged rather than rethrown. The null result then turns it
                // into a QueryException, so callers handle a single exception type.
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, e);
                }
            }
            if (__result == null) {
                // This call always throws, so execution never reaches the return with a null
                // cursor.
                QueryException.throwQueryException(__uri);
            }
            return __result;
        }

        /**
         * Execute query and get cursor.
         *
         * @throws QueryException Cursor might be null with any connected error.
         */
        @SuppressWarnings("JavaDoc")
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @NonNull
        public final Cursor execute(@NonNull final ContentResolver contentResolver, @NonNull final CancellationSignal cancellationSignal) throws QueryException {
            return execute(contentResolver, null, cancellationSignal);
        }

        /**
         * Execute query.
         *
         * @throws QueryException Cursor might be null with any connected error.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @NonNull
        public final Cursor execute(@NonNull final ContentProviderClient contentProviderClient, @NonNull final CancellationSignal cancellationSignal)
                throws QueryException {
            return execute(null, contentProviderClient, cancellationSignal);
        }

        /** Start loading this request. */
        public final Loader<DataSet.Cursor> load(
                @NonNull final LoaderManager manager,
                final int id,
                @NonNull final LoaderManager.LoaderCallbacks<DataSet.Cursor> callbacks,
                @Nullable final Loader<DataSet.Cursor> cached,
                final long throttle,
                final boolean calcDiffs,
                final boolean calcMoves
        ) {
            // The loader path reuses the id, projection, selection and sort order, but limit and
            // offset are not placed in the bundle.
            Uri __uri = mUri;
            if (mId != -1) {
                __uri = ContentUris.withAppendedId(__uri, mId);
            }
            final String[] __columns = mProjection;
            final String __selection = mSelection != null ? mSelection.getSelection() : null;
            final String[] __selargs = mSelection != null ? mSelection.getSelectionArgs() : null;
            final String __sorting = mSortOrder;
            final Bundle __bundle = new Bundle();
            __bundle.putParcelable("content", __uri);
            __bundle.putStringArray("columns", __columns);
            __bundle.putString("select", __selection);
            __bundle.putStringArray("selargs", __selargs);
            __bundle.putString("sorting", __sorting);
            // -1 means "no throttle", and the key is then left out of the bundle entirely.
            if (throttle != -1) {
                __bundle.putLong("throttle", throttle);
            }
            if (calcDiffs) {
                __bundle.putBoolean("calc_diffs", true);
                // Move tracking is requested only together with diff calculation; calcMoves has no
                // effect when calcDiffs is false.
                if (calcMoves) {
                    __bundle.putBoolean("calc_moves", true);
                }
            }
            // With a cached loader, restartLoader discards the old loader's data and starts a new
            // one for this id. Otherwise initLoader reuses an existing loader with this id if
            // there is one.
            return cached != null
                    ? manager.restartLoader(id, __bundle, callbacks)
                    : manager.initLoader(id, __bundle, callbacks);
        }
    }

    /**
     * Exception is thrown on cursor failed to obtain.
     */
    @Keep
    @KeepPublicProtectedClassMembers
    public final static class QueryException extends IOException {

        private QueryException() {
        }

        private QueryException(String message) {
            super(message);
        }

        private QueryException(String message, Throwable cause) {
            super(message, cause);
        }

        private QueryException(Throwable cause) {
            super(cause);
        }

        private QueryException(@NonNull final Uri uri) {
            this(createMessage(uri));
        }

        @NonNull
        private static String createMessage(@NonNull final Uri uri) {
            final StringBuilder msgbuilder = new StringBuilder("Can't obtain cursor for ");
            msgbuilder.append(uri.toString()).append(".");
            final String msgtext = msgbuilder.toString();
            msgbuilder.setLength(0);
            return msgtext;
        }

        /**
         * Declared void but always throws, so callers still need their own return after the call.
         */
        private static void throwQueryException(@NonNull final Uri uri) throws QueryException {
            throw new QueryException(uri);
        }
    }
}
