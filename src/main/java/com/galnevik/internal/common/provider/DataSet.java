/*
 * Wraps a content-provider query in a loader so that the rows it returns can be read by position
 * or id and watched by list widgets. A Builder fixes the context, loader manager, loader id,
 * throttle and diff options, then hands its query to an Item (one row by id) or a Dir (a list with
 * selection, sort, limit and offset). Calling update() runs the query through the loader manager.
 * Cursor.Loader runs the query in the background and wraps the result in a Cursor that caches row
 * ids and, when diffs are on, holds the changes from the previously loaded cursor. When the load
 * finishes, the data set adopts that cursor and sends one change notification to its
 * DataSetObservable and RecyclerDataObserver, which widgets join through bind(). No rows are
 * visible until update() has been called and a load has finished; close() destroys the loader.
 */
package com.galnevik.internal.common.provider;

import android.annotation.TargetApi;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.os.RemoteException;
import android.support.annotation.IdRes;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import com.galnevik.internal.common.ArtificialLoaderManager;
import com.galnevik.internal.common.DiffsCalculator;
import com.galnevik.internal.common.Objects;

import java.io.Closeable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Arrays;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Cursor-backed data set loaded through a {@link LoaderManager}.
 *
 * <p>A {@link Builder} produces one of two types of data sets: {@link Item} and {@link Dir}.
 * Both can be reloaded with their {@code update()} method. For {@link Item} use the
 * {@code item()} method and the {@code isEmpty()} method instead of {@code getCount()}; it also
 * has its own {@code getValues()} methods.</p>
 * <p>{@code getItemId()} returns the id from the content provider at a given position.</p>
 * <p>Optionally differences between two consecutive cursors are calculated with
 * {@link Cursor.DiffsCallback} and dispatched to the bound observers.</p>
 * <p>{@code notifyChanged()} notifies observers about a single changed item manually, passing a
 * payload to them.</p>
 */
@SuppressWarnings({"unused", "TryFinallyCanBeTryWithResources"})
@Keep @KeepPublicProtectedClassMembers
public final class DataSet {
    // Throws so the holder class can never be instantiated, even through reflection; all access
    // goes through the static create methods.
    private DataSet() {throw new AssertionError();}

    // Uses the fragment's context and the fragment's own loader manager.
    public static Builder create(@NonNull Fragment f, @NonNull Uri uri, @IdRes int id) {
        return new Builder(f.getContext(), f.getLoaderManager(), uri, id);
    }

    public static Builder create(@NonNull FragmentActivity a, @NonNull Uri uri, @IdRes int id) {
        return new Builder(a, a.getSupportLoaderManager(), uri, id);
    }

    public static Builder create(@NonNull Context c, @NonNull ArtificialLoaderManager m,
                                 @NonNull Uri uri, @IdRes int id) {
        return new Builder(c, m, uri, id);
    }

    // Accepts a Fragment, a FragmentActivity or an ArtificialLoaderManager as m and turns the
    // first two into their loader managers; any other type, including a LoaderManager that is not
    // an ArtificialLoaderManager, throws IllegalArgumentException.
    public static Builder create(@NonNull Context c, @NonNull Object m, @NonNull Uri uri,
                                 @IdRes int id) {
        if (m instanceof Fragment) {
            Fragment f = (Fragment) m;
            m = f.getLoaderManager();
            // The fragment's context wins when it has one; the passed context is only the fallback
            // for a fragment without a context.
            c = f.getContext() != null ? f.getContext() : c;
        } else if (m instanceof FragmentActivity) {
            FragmentActivity a = (FragmentActivity) m;
            m = a.getSupportLoaderManager();
            c = a;
        } else if (!(m instanceof ArtificialLoaderManager))
            throw new IllegalArgumentException("Unsupported type");
        // By here m is always a LoaderManager: either resolved above or an
        // ArtificialLoaderManager, which the overload above also passes where a LoaderManager is
        // expected.
        return new Builder(c, (LoaderManager) m, uri, id);
    }

    // Collects settings for one loader id and owns the Query that the built data set keeps using;
    // the Query is handed over by reference, so data sets built from the same Builder share it and
    // changes made through one show up in the other.
    @Keep @KeepPublicProtectedClassMembers
    public static final class Builder {
        private final Context mContext;
        private final LoaderManager mLoaderManager;
        private final ProviderHelper.Query mQuery;
        private final int mId;
        /**
         * Stays NO_THROTTLE (-1) unless throttle() is called; Cursor.Loader only calls
         * setUpdateThrottle for values other than NO_THROTTLE.
         */
        private long mUpdateThrottle = BaseDataSet.NO_THROTTLE;

        private Builder(@NonNull Context c, @NonNull LoaderManager m, @NonNull Uri uri,
                        @IdRes int id) {
            mContext = c;
            mLoaderManager = m;
            mQuery = new ProviderHelper.Query(uri);
            mId = id;
        }

        /**
         * The delay is stored as given; it must be zero or more, because -1 is the NO_THROTTLE
         * marker.
         */
        @NonNull public Builder throttle(@IntRange(from=0) long delayMS) {
            mUpdateThrottle = delayMS;
            return this;
        }

        /**
         * Diffs are off by default, and diffs() is the only way to set either flag; the move flag
         * has no use without diffing.
         */
        private boolean mCalcDiffs = false;
        private boolean mCalcMoves = false;

        /**
         * Turns diffing on for good on this Builder; doMoves chooses whether move detection is
         * requested as well.
         */
        @NonNull public Builder diffs(boolean doMoves) {
            mCalcDiffs = true;
            mCalcMoves = doMoves;
            return this;
        }

        /**
         * Cursor treats column 0 of each row as the row id (cached for getLong(0), positions and
         * diffs), so the projection needs the id column first.
         */
        @NonNull public Builder columns(@NonNull String... cols) {
            mQuery.columns(cols);
            return this;
        }

        /**
         * Fixes the row id on the shared query before creating the Item; the Item can change it
         * later with item().
         */
        @NonNull public Item build(@IntRange(from=1) long id) {
            mQuery.item(id);
            return new Item(this);
        }

        /**
         * Creates a Dir over the whole query; selection, order and paging are set on the Dir
         * itself.
         */
        @NonNull public Dir build() {
            return new Dir(this);
        }
    }

    // Exposes a single row, always read at position 0, so each accessor first checks getCount() to
    // tell an empty or not-yet-loaded result apart from a row.
    @Keep @KeepPublicProtectedClassMembers
    public static final class Item extends BaseDataSet {
        private Item(@NonNull Builder b) {super(b);}

        /**
         * Only changes the target row on the shared query; the visible data stays the previous row
         * until update() loads again.
         */
        @NonNull public Item item(@IntRange(from=1) long id) {
            mQuery.item(id);
            return this;
        }

        /**
         * Starts or restarts loading with the current query; the result arrives later through the
         * loader callbacks.
         */
        @NonNull public Item update() {
            super.load();
            return this;
        }

        /**
         * Returns false without touching values when no row is loaded; otherwise copies row 0.
         */
        public boolean getValues(@NonNull ContentValues values) {
            return getCount() > 0 && super.getValues(0, values);
        }

        public boolean getValues(@NonNull Bundle values) {
            return getCount() > 0 && super.getValues(0, values);
        }

        /**
         * Notifies observers about row 0 through the position-based notifyItem and does nothing
         * while the result is empty or not loaded; with regular set, only recycler observers get
         * onChanged(0, 1, payload).
         */
        public void notifyChanged(Object payload, boolean regular) {
            if (getCount() > 0)
                super.notifyItem(0, payload, regular);
        }

        /**
         * Also true before the first load finishes and after the loader resets, since getCount()
         * is 0 while the data is invalid.
         */
        public boolean isEmpty() {return getCount() == 0;}
    }

    // Exposes a list of rows; its query setters change the shared query and return this for
    // chaining, but only update() reloads.
    @Keep @KeepPublicProtectedClassMembers
    public static final class Dir extends BaseDataSet {
        private Dir(@NonNull Builder b) {super(b);}

        @NonNull public Dir select(@NonNull ContentSelection sel) {
            mQuery.select(sel);
            return this;
        }

        @NonNull public Dir sort(boolean ascending, @NonNull String... cols) {
            mQuery.sort(ascending, cols);
            return this;
        }

        /**
         * Limit and offset are only stored on the query; both are declared to be at least 1.
         */
        @NonNull public Dir limit(@IntRange(from=1) int count) {
            mQuery.limit(count);
            return this;
        }

        @NonNull public Dir offset(@IntRange(from=1) int offset) {
            mQuery.offset(offset);
            return this;
        }

        @NonNull public Dir update() {
            super.load();
            return this;
        }

        /**
         * @return The number of items in the list or 0 if the list is invalid.
         */
        @Override public int getCount() {
            return super.getCount();
        }

        /**
         * Get the position in the list for the given ID.
         *
         * @param itemId The item ID for which to get the position.
         * @return The position of the item item within the list or -1 if no such item exists for
         * the given item ID (valid for the current list).
         */
        @Override public int getPositionById(long itemId) {
            return super.getPositionById(itemId);
        }

        /**
         * Get the item ID at a given position, or -1 if the list is invalid.
         *
         * @param position The position for which to get the item ID.
         * @return The item ID at the given position or -1 if the list is invalid.
         */
        @Override public long getItemId(int position) {
            return super.getItemId(position);
        }

        /**
         * Get current values of specified {@code position} into {@code values}. If there is
         * no value at this position then values' content left unchanged.
         *
         * @param position The position from value needed.
         * @return {@code true} if there has been data at this position and the list is valid.
         */
        @Override public boolean getValues(int position, @NonNull ContentValues values) {
            return super.getValues(position, values);
        }

        /**
         * Get current values of specified {@code position} into {@code values}. If there is
         * no value at this position then values' content left unchanged.
         *
         * @param position The position from value needed.
         * @return {@code true} if there has been data at this position and the list is valid.
         */
        @Override public boolean getValues(int position, @NonNull Bundle values) {
            return super.getValues(position, values);
        }

        /**
         * Id-based notification: an id that is not in the current cursor is ignored, and when no
         * cursor is loaded the observers are told the data is invalid instead.
         */
        public void notifyChanged(long itemId, Object payload, boolean regular) {
            super.notifyItem(itemId, payload, regular);
        }

        /**
         * Returns the cursor's cached id array itself, not a copy, so callers must not modify it;
         * an empty array while the data is invalid.
         */
        public long[] getIds() {return super.getItemIds();}
    }

    // Holds the loader state shared by Item and Dir. It owns the Callback given to the loader
    // manager, remembers the current loader to filter callbacks, and keeps the current cursor with
    // a validity flag that every reader checks first.
    private static abstract class BaseDataSet implements Closeable {
        private static final String TAG = "DataSet";
        /**
         * Marker for no throttle; it is also the default read from the loader bundle when no
         * throttle is stored.
         */
        private static final long NO_THROTTLE = -1;

        private final Context mContext;
        private final LoaderManager mLoaderManager;
        protected final ProviderHelper.Query mQuery;
        private final Callback mCallback;
        private final int mId;
        private final long mUpdateThrottle;
        private final boolean mCalcDiffs;
        private final boolean mCalcMoves;

        private BaseDataSet(@NonNull Builder b) {
            // The Callback holds only a weak reference back to this object, so a data set the
            // caller drops can be collected even though the loader manager keeps the callbacks.
            mCallback = new Callback(this);
            mContext = b.mContext;
            mLoaderManager = b.mLoaderManager;
            mQuery = b.mQuery;
            mId = b.mId;
            mUpdateThrottle = b.mUpdateThrottle;
            mCalcDiffs = b.mCalcDiffs;
            mCalcMoves = b.mCalcMoves;
        }

        /**
         * Destroying the loader resets it, and Cursor.Loader.onReset then closes the cached cursor
         * and releases the provider client.
         */
        @Override public final void close() {mLoaderManager.destroyLoader(mId);}

        @NonNull protected final BaseDataSet load() {
            // Whatever loader the query's load returns becomes the current one; callbacks from any
            // other loader are ignored.
            mLoader = mQuery.load(mLoaderManager, mId, mCallback, mLoader, mUpdateThrottle, mCalcDiffs, mCalcMoves);
            return this;
        }

        /**
         * Builds a Cursor.Loader from the config bundle only for this data set's id and returns
         * null for any other id.
         */
        @Nullable private Loader<Cursor> onCreateLoader(int id, @NonNull Bundle config) {
            return mId == id ? new Cursor.Loader(mContext, config) : null;
        }

        private void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
            // Drops results from any loader other than the one last returned by load().
            if (mLoader != loader) return;
            setCursor(data); // Hmm.. what if loader are recycled?
        }

        private void onLoaderReset(@NonNull Loader<Cursor> loader) {
            // Only the current loader's reset clears the cursor; setting mLoader to null makes
            // later callbacks from that loader ignored too.
            if (mLoader != loader) return;
            setCursor(null);
            mLoader = null;
        }

        private Loader<Cursor> mLoader = null;
        private Cursor mCursor = null;
        /**
         * True only while mCursor is non-null and was open when adopted; every reader checks it
         * before touching mCursor.
         */
        private boolean mDataValid = false;
        /**
         * Two observer channels: DataSetObservable for DataSetObserver listeners such as a
         * ViewPager's, and RecyclerDataObserver for RecyclerView adapter observers.
         */
        private final DataSetObservable mDefaultObservable = new DataSetObservable();
        private final RecyclerDataObserver mRecyclerObservable = new RecyclerDataObserver();

        private void setCursor(@Nullable Cursor cursor) {
            // A second delivery of the same cursor, as Cursor.Loader does on restart, is ignored
            // so observers are not notified twice.
            if (mCursor == cursor) return;

            // A new cursor notifies each channel once through delivery(): calculated diffs if any,
            // otherwise a plain change, or invalidation if the cursor is already closed. The
            // previous cursor is not closed here; Cursor.Loader.deliverResult closes it.
            if ((mCursor = cursor) != null) {
                mDataValid = !mCursor.isClosed();
                mCursor.delivery(mDefaultObservable, mRecyclerObservable);
            } else {
                // No cursor means no data, so both channels are told to invalidate.
                mDataValid = false;
                mDefaultObservable.notifyInvalidated();
                mRecyclerObservable.onInvalidated();
            }
        }

        /**
         * @return The number of items in the list or 0 if the list is invalid.
         */
        protected int getCount() {
            return mDataValid ? mCursor.getCount() : 0;
        }

        /**
         * Get the position in the list for the given ID.
         *
         * @param itemId The item ID for which to get the position.
         * @return The position of the item item within the list or -1 if no such item exists for
         * the given item ID (valid for the current list).
         */
        protected int getPositionById(long itemId) {
            if (!mDataValid) return RecyclerView.NO_POSITION;
            return mCursor.getPositionById(itemId);
        }

        /**
         * Get the item ID at a given position, or -1 if the list is invalid.
         *
         * @param position The position for which to get the item ID.
         * @return The item ID at the given position or -1 if the list is invalid.
         */
        protected long getItemId(int position) {
            if (!mDataValid) return RecyclerView.NO_ID;
            // The position must lie in 0..getCount()-1, because it indexes the cached id array
            // directly.
            return mCursor.getIds()[position];
        }

        /**
         * Get all item IDs or an empty array if the list is invalid.
         *
         * @return The item IDs at current cursor.
         */
        protected long[] getItemIds() {
            if (!mDataValid) return new long[0];
            return mCursor.getIds();
        }

        /**
         * Get current values of specified {@code position} into {@code values}. If there is
         * no value at this position then values' content left unchanged.
         *
         * @param position The position from value needed.
         * @return {@code true} if there has been data at this position and the list is valid.
         */
        protected boolean getValues(int position, @NonNull ContentValues values) {
            if (!mDataValid) return false;
            // Locks the cursor so moving to the row and reading it cannot interleave with another
            // synchronized move or close on the same cursor, such as those in DiffsCallback.
            synchronized (mCursor) {
                if (mCursor.moveToPosition(position)) {
                    ProviderHelper.cursorRowToContentValues(mCursor, values);
                    return true;
                }
            }
            return false;
        }

        /**
         * Get current values of specified {@code position} into {@code values}. If there is
         * no value at this position then values' content left unchanged.
         *
         * @param position The position from value needed.
         * @return {@code true} if there has been data at this position and the list is valid.
         */
        protected boolean getValues(int position, @NonNull Bundle values) {
            if (!mDataValid) return false;
            synchronized (mCursor) {
                if (mCursor.moveToPosition(position)) {
                    ProviderHelper.cursorRowToBundle(mCursor, values);
                    return true;
                }
            }
            return false;
        }

        /**
         * Post notify for the item with the specified ID if the cursor contains it.
         * <p>This also calls {@link DataSetObserver#onChanged()} (unless {@code regular} is
         * {@code true}) and {@link RecyclerView.AdapterDataObserver#onChanged(int, int, Object)}
         * with {@code payload}.</p>
         *
         * @param itemId  Cursor identifier.
         * @param payload Callback data.
         * @param regular If {@code true}, only the recycler observers are notified.
         */
        protected void notifyItem(long itemId, Object payload, boolean regular) {
            // Example: ids 7, 3, 9 sit at positions 0, 1, 2, so itemId 3 notifies position 1; an
            // unknown id maps to -1 and returns without notifying.
            int position = -1;
            if (mCursor != null) {
                position = mCursor.getPositionById(itemId);
                // getCount() is 0 while the data is invalid, so this also skips a cursor that was
                // already closed when adopted.
                if (position < 0 || position >= getCount())
                    return;
                mCursor.notifyItem(regular ? null : mDefaultObservable,
                        mRecyclerObservable, position, payload);
            } else {
                // With no cursor the change cannot be tied to a position, so observers are told to
                // invalidate; regular keeps the DataSetObserver side quiet.
                if (!regular) mDefaultObservable.notifyInvalidated();
                mRecyclerObservable.onInvalidated();
            }
        }

        /**
         * Post notify for the item at {@code position}. This also calls
         * {@link DataSetObserver#onChanged()} (unless {@code regular} is {@code true}) and
         * {@link RecyclerView.AdapterDataObserver#onChanged(int, int, Object)} with {@code payload}.
         *
         * @param position Cursor position.
         * @param payload  Callback data.
         * @param regular  If {@code true}, only the recycler observers are notified.
         */
        protected final void notifyItem(int position, Object payload, boolean regular) {
            // Same as the id variant but starting from a position; here the no-cursor case
            // invalidates both channels whatever regular is.
            if (mCursor != null) {
                if (position < 0 || position >= getCount())
                    return;
                mCursor.notifyItem(regular ? null : mDefaultObservable,
                        mRecyclerObservable, position, payload);
            } else {
                mDefaultObservable.notifyInvalidated();
                mRecyclerObservable.onInvalidated();
            }
        }

        /**
         * Each bind and unbind registers or unregisters on one of the two channels; an observer
         * must be unbound from the same channel it was bound to.
         */
        public final void bind(@NonNull RecyclerView.AdapterDataObserver observer) {
            mRecyclerObservable.registerObserver(observer);
        }

        public final void unbind(@NonNull RecyclerView.AdapterDataObserver observer) {
            mRecyclerObservable.unregisterObserver(observer);
        }

        public final void bind(@NonNull DataSetObserver observer) {
            mDefaultObservable.registerObserver(observer);
        }

        public final void unbind(@NonNull DataSetObserver observer) {
            mDefaultObservable.unregisterObserver(observer);
        }

        /**
         * Binds the RecyclerView's own adapter observer, read from a private field, so the view
         * reacts as if its adapter had reported the change; if the field cannot be read, nothing
         * is bound.
         */
        public final void bind(@NonNull RecyclerView rv) {
            RecyclerView.AdapterDataObserver o = getObserver(rv);
            if (o != null) bind(o);
        }

        public final void unbind(@NonNull RecyclerView rv) {
            RecyclerView.AdapterDataObserver o = getObserver(rv);
            if (o != null) unbind(o);
        }

        /**
         * Binds the ViewPager's own DataSetObserver in the same way; nothing is bound if it cannot
         * be read.
         */
        public final void bind(@NonNull ViewPager pv) {
            DataSetObserver o = getObserver(pv);
            if (o != null) bind(o);
        }

        public final void unbind(@NonNull ViewPager pv) {
            DataSetObserver o = getObserver(pv);
            if (o != null) unbind(o);
        }

        private static RecyclerView.AdapterDataObserver getObserver(@NonNull RecyclerView rv) {
            Object o = null;
            try {
                // Reads RecyclerView's private mObserver by reflection; on failure the exception
                // is logged when WARN is enabled for the tag, and null is returned.
                Field f = RecyclerView.class.getDeclaredField("mObserver");
                boolean wasAccessible = f.isAccessible();
                if (!wasAccessible) f.setAccessible(true);
                o = f.get(rv);
                // Restores the field's accessibility after reading, so the flag is left as it was
                // found.
                if (!wasAccessible) f.setAccessible(false);
            } catch (NoSuchFieldException e) {
                if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, e);
            } catch (IllegalAccessException e) {
                if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, e);
            }
            // The instanceof check alone already rejects null; any value that is not an
            // AdapterDataObserver gives null.
            return o != null && o instanceof RecyclerView.AdapterDataObserver
                    ? (RecyclerView.AdapterDataObserver) o : null;
        }

        /**
         * Same reflective lookup for ViewPager's private mObserver, which must be a
         * DataSetObserver.
         */
        @Nullable private static DataSetObserver getObserver(@NonNull ViewPager rv) {
            Object o = null;
            try {
                Field f = ViewPager.class.getDeclaredField("mObserver");
                boolean wasAccessible = f.isAccessible();
                if (!wasAccessible) f.setAccessible(true);
                o = f.get(rv);
                if (!wasAccessible) f.setAccessible(false);
            } catch (NoSuchFieldException e) {
                if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, e);
            } catch (IllegalAccessException e) {
                if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, e);
            }
            return o != null && o instanceof DataSetObserver ? (DataSetObserver) o : null;
        }

        /**
         * Forwards loader callbacks to the data set while it is still reachable; once it has been
         * collected, onCreateLoader returns null and the other callbacks do nothing.
         */
        private static final class Callback implements LoaderManager.LoaderCallbacks<Cursor> {
            private WeakReference<BaseDataSet> mDataSet;

            Callback(@NonNull BaseDataSet h) {mDataSet = new WeakReference<>(h);}

            @Override @Nullable public final Loader<Cursor> onCreateLoader(int id, @NonNull Bundle config) {
                BaseDataSet h;
                return (h = mDataSet.get()) != null ? h.onCreateLoader(id, config) : null;
            }

            @Override public final void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
                BaseDataSet h;
                if ((h = mDataSet.get()) != null)
                    h.onLoadFinished(loader, data);
            }

            @Override public final void onLoaderReset(@NonNull Loader<Cursor> loader) {
                BaseDataSet h;
                if ((h = mDataSet.get()) != null)
                    h.onLoaderReset(loader);
            }
        }
    }

    // Wraps the provider cursor and caches every row id from column 0 at construction, in an array
    // and in an id-to-position map, so getCount, getLong(0), getIds and getPositionById never move
    // the wrapped cursor. It also carries the optional diff result against the previous cursor,
    // and a flag that limits its change notification to once.
    static final class Cursor extends CursorWrapper {

        Cursor(@NonNull ContentProviderClient client, @NonNull CancellationSignal signal,
               @NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
               @Nullable String[] selectionArgs, @Nullable String sortOrder,
               @Nullable ContentObserver observer, @Nullable Cursor diffOnOld, boolean calcMoves) {
            // The wrapped cursor is empty when the provider throws RemoteException.
            super(load(client, signal, uri, projection, selection, selectionArgs, sortOrder));

            // load is nullable; with no wrapped cursor the id cache stays empty, no diff is
            // calculated and no content observer is registered.
            android.database.Cursor cursor = getWrappedCursor();
            mIds = new long[cursor != null ? cursor.getCount() : 0];
            mPos = new SparseIntArray(mIds.length);
            mDiffs = cursor != null ? init(observer, diffOnOld, cursor, calcMoves) : null;
        }

        /**
         * Same setup as the first constructor, but the query is described by a
         * ProviderHelper.Query and run through its execute method.
         */
        Cursor(@NonNull ContentProviderClient client, @NonNull CancellationSignal signal,
               @NonNull ProviderHelper.Query query, @Nullable ContentObserver observer,
               @Nullable Cursor diffOnOld, boolean calcMoves) {
            super(load(client, signal, query));

            android.database.Cursor cursor = getWrappedCursor();
            mIds = new long[cursor != null ? cursor.getCount() : 0];
            mPos = new SparseIntArray(mIds.length);
            mDiffs = cursor != null ? init(observer, diffOnOld, cursor, calcMoves) : null;
        }

        /**
         * Fills the id caches first, because DiffsCallback reads mIds of both cursors, then diffs
         * against the old cursor and registers the observer.
         */
        @Nullable private DiffsCalculator.DiffsResult init(@Nullable ContentObserver observer,
                                                           @Nullable Cursor diffOnOld,
                                                           @NonNull android.database.Cursor cursor,
                                                           boolean calcMoves) {
            DiffsCalculator.DiffsResult res = null;
            // This wrapper's getPosition() reports the wrapped cursor's position, so pos runs
            // 0..count-1 in step with the loop; the loop leaves the wrapped cursor after the last
            // row.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                int pos = getPosition();
                long id = cursor.getLong(0);
                mIds[pos] = id;
                // SparseIntArray keys are ints, so the long id is converted through
                // Objects.toIntExact before it is stored.
                mPos.put(Objects.toIntExact(id), pos);
            }
            // diffOnOld is the previously delivered cursor when diffs are on; the result is kept
            // until delivery dispatches it.
            if (diffOnOld != null)
                res = DiffsCalculator.calc(new DiffsCallback(diffOnOld, this), calcMoves);
            // The loader's ForceLoadContentObserver is registered here, so change notifications
            // for this cursor reach the loader's content-changed handling.
            if (observer != null)
                registerContentObserver(observer);
            return res;
        }

        public final void delivery(@NonNull DataSetObservable o) {delivery(o, null);}

        public final void delivery(@NonNull RecyclerDataObserver o) {delivery(null, o);}

        /**
         * Runs at most once per cursor; later calls return at once, so diffs or a change are never
         * dispatched twice for the same result.
         */
        final void delivery(@Nullable DataSetObservable o1, @Nullable RecyclerDataObserver o2) {
            if (mDelivered) return;
            if (!isClosed()) {
                if (o1 != null)
                    o1.notifyChanged();
                if (o2 != null) {
                    // Calculated diffs replace the plain onChanged and are dropped right after
                    // dispatch; DataSetObserver listeners only ever get notifyChanged.
                    if (mDiffs != null) {
                        mDiffs.dispatch(o2);
                        cleanDiffs();
                    } else {
                        o2.onChanged();
                    }
                }
            } else {
                // A cursor that was closed before delivery invalidates both channels instead.
                if (o1 != null)
                    o1.notifyInvalidated();
                if (o2 != null)
                    o2.onInvalidated();
            }
            mDelivered = true;
        }

        /**
         * Synchronized like moveToPosition, so close cannot run between another thread's locked
         * move and read. Clearing mPos makes getPositionById return -1 afterwards, while mIds
         * keeps its length, so getCount does not drop to 0.
         */
        @Override public final synchronized void close() {
            mPos.clear();
            super.close();
        }

        @Override public synchronized boolean moveToPosition(int position) {
            return super.moveToPosition(position);
        }

        /**
         * Row ids in row order, sized from the wrapped count at construction; its length is what
         * getCount reports.
         */
        private final long[] mIds;
        /**
         * Maps an int id to its row position; lookups of absent ids give -1.
         */
        private SparseIntArray mPos;
        /**
         * Pending diff result: null when diffs are off, already dispatched, or dropped by the
         * loader.
         */
        private DiffsCalculator.DiffsResult mDiffs;
        private boolean mDelivered = false;

        @Override public final int getCount() {return mIds.length;}

        /**
         * Column 0 is served from the id cache at the wrapped cursor's current row, so the value
         * matches the id used for positions and diffs.
         */
        @Override public final long getLong(int columnIndex) {
            return columnIndex != 0 ? super.getLong(columnIndex) : mIds[super.getWrappedCursor().getPosition()];
        }

        final long[] getIds() {return mIds;}

        /**
         * Example: with ids {12, 40} this returns 1 for 40 and -1 for 5.
         */
        final int getPositionById(long id) {return mPos.get(Objects.toIntExact(id), -1);}

        final void cleanDiffs() {mDiffs = null;}

        /**
         * Notifies a single row: an out-of-range position does nothing, and a closed cursor
         * invalidates both channels instead of reporting a change. Either observer may be null to
         * skip that channel.
         */
        final void notifyItem(@Nullable DataSetObservable o1, @Nullable RecyclerDataObserver o2,
                              int pos, Object payload) {
            if (!isClosed()) {
                if (pos < 0 || pos >= getCount()) return;
                if (o1 != null)
                    o1.notifyChanged();
                if (o2 != null)
                    o2.onChanged(pos, 1, payload);
            } else {
                if (o1 != null)
                    o1.notifyInvalidated();
                if (o2 != null)
                    o2.onInvalidated();
            }
        }


        private static final String TAG = "Cursor";

        /**
         * Runs the raw query with the cancellation signal through the API 16 overload; a
         * RemoteException is logged and replaced by an empty MatrixCursor with the requested
         * columns, or with none when the projection is null.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Nullable private static android.database.Cursor load(@NonNull ContentProviderClient client,
                                                              @NonNull CancellationSignal signal,
                                                              @NonNull Uri uri,
                                                              @Nullable String[] projection,
                                                              @Nullable String selection,
                                                              @Nullable String[] selectionArgs,
                                                              @Nullable String sortOrder) {
            try {
                return client.query(uri, projection, selection, selectionArgs, sortOrder, signal);
            } catch (RemoteException e) {
                if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, e);
                return new MatrixCursor(projection != null ? projection : new String[0]);
            }
        }

        /**
         * Query-based variant: a QueryException from execute is logged and replaced by an empty
         * cursor with no columns.
         */
        @Nullable private static android.database.Cursor load(@NonNull ContentProviderClient client,
                                                              @NonNull CancellationSignal signal,
                                                              @NonNull ProviderHelper.Query query) {
            try {
                return query.execute(client, signal);
            } catch (ProviderHelper.QueryException e) {
                if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, e);
                return new MatrixCursor(new String[0]);
            }
        }

        /**
         * Runs the query off the main thread and keeps the last delivered Cursor, both for
         * re-delivery on restart and as the old side of the next diff. It holds a
         * ContentProviderClient for the Uri's authority from construction until onReset, and its
         * ForceLoadContentObserver is registered on each cursor it creates.
         */
        static final class Loader extends AsyncTaskLoader<Cursor> {
            /**
             * Keys of the config bundle read by the Bundle constructor; only BUNDLE_CONTENT is
             * required.
             */
            public static final String BUNDLE_CONTENT   = "content";
            public static final String BUNDLE_COLUMNS   = "columns";
            public static final String BUNDLE_SELECT    = "select";
            public static final String BUNDLE_SELARGS   = "selargs";
            public static final String BUNDLE_SORTING   = "sorting";
            public static final String BUNDLE_THROTTLE  = "throttle";
            public static final String BUNDLE_CALC_DIFFS      = "calc_diffs";
            public static final String BUNDLE_CALC_MOVES      = "calc_moves";
            private static final String TAG = "DataSetCursorLoader";
            private final android.support.v4.content.Loader<Cursor>.ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
            private final Uri mUri;
            private final String[] mProjection;
            private final String mSelection;
            private final String[] mSelectionArgs;
            private final String mSortOrder;
            private final boolean mCalcDiffs;
            private final boolean mCalcMoves;
            private final ContentProviderClient mContentProviderClient;
            /**
             * Last delivered cursor; it is passed as diffOnOld to the next load when diffs are on,
             * and closed when replaced, on reset, or when a result arrives while reset.
             */
            private Cursor mCursor = null;
            /**
             * Set only while loadInBackground runs, under this object's lock, so
             * cancelLoadInBackground can cancel the running query.
             */
            private CancellationSignal mCancellationSignal;

            /**
             * Blocks construction without a query; the call to super is required by the language
             * before the throw.
             */
            private Loader(@NonNull Context context) {super(context); throw new AssertionError();}

            /**
             * Requires a Uri under BUNDLE_CONTENT; missing columns, selection, arguments and sort
             * come back as null, a missing throttle as NO_THROTTLE and missing diff flags as
             * false.
             */
            public Loader(@NonNull Context context, Bundle bundle) {
                this(context, Objects.requireNonNull((Uri) bundle.getParcelable(BUNDLE_CONTENT)),
                        bundle.getStringArray(BUNDLE_COLUMNS),
                        bundle.getString(BUNDLE_SELECT),
                        bundle.getStringArray(BUNDLE_SELARGS),
                        bundle.getString(BUNDLE_SORTING),
                        bundle.getLong(BUNDLE_THROTTLE, BaseDataSet.NO_THROTTLE),
                        bundle.getBoolean(BUNDLE_CALC_DIFFS, false),
                        bundle.getBoolean(BUNDLE_CALC_MOVES, false));
            }

            public Loader(@NonNull Context context, @NonNull Uri uri, @Nullable String[] projection,
                   @Nullable String selection, @Nullable String[] selectionArgs,
                   @Nullable String sortOrder, long throttles, boolean calcDiffs,
                   boolean calcMoves) {
                super(context);
                mUri = uri;
                mProjection = projection;
                mSelection = selection;
                mSelectionArgs = selectionArgs;
                mSortOrder = sortOrder;
                mCalcDiffs = calcDiffs;
                mCalcMoves = calcMoves;
                // NO_THROTTLE leaves the AsyncTaskLoader's default throttle in place.
                if (throttles != BaseDataSet.NO_THROTTLE)
                    setUpdateThrottle(throttles);
                // The client is acquired once per loader for the Uri's authority and released in
                // onReset through ProviderHelper.closeCompat.
                mContentProviderClient = context.getContentResolver().acquireContentProviderClient(mUri.getAuthority());
            }


            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Nullable @Override public final Cursor loadInBackground() {
                // Checking for cancellation and publishing the signal under one lock means a
                // cancel either stops the load here or finds a signal to cancel.
                synchronized (this) {
                    if (isLoadInBackgroundCanceled())
                        throw new OperationCanceledException();
                    mCancellationSignal = new CancellationSignal();
                }
                try {
                    // When diffs are on, the last delivered cursor becomes the old side of the
                    // diff, which is computed here on the background thread together with the id
                    // cache.
                    return new Cursor(mContentProviderClient, mCancellationSignal, mUri, mProjection,
                            mSelection, mSelectionArgs, mSortOrder,
                            mObserver, mCalcDiffs ? mCursor : null, mCalcMoves);
                } finally {
                    // The signal is cleared afterwards, so a later cancel does not act on a
                    // finished query.
                    synchronized (this) {
                        mCancellationSignal = null;
                    }
                }
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override public final void cancelLoadInBackground() {
                super.cancelLoadInBackground();
                synchronized (this) {
                    if (mCancellationSignal != null)
                        mCancellationSignal.cancel();
                }
            }

            /**
             * Swaps in the new cursor and closes the previous one only after the new one has been
             * handed on, leaving it open when the same cursor is delivered again.
             */
            @Override public final void deliverResult(Cursor cursor) {
                if (isReset()) { // An async query came in while the loader is reset
                    if (cursor != null)
                        cursor.close();
                    return;
                }
                Cursor oldCursor = mCursor;
                mCursor = cursor;
                // When the loader is not started, the cursor is kept but its diffs are dropped, so
                // the re-delivery in onStartLoading reports a plain change instead of diffs.
                if (isStarted()) super.deliverResult(cursor);
                else cursor.cleanDiffs();
                if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed())
                    oldCursor.close();
            }

            /**
             * Re-delivers the cached cursor at once (setCursor ignores it if the data set already
             * holds it), then loads again if content changed while stopped or nothing has been
             * loaded yet.
             */
            @Override protected final void onStartLoading() {
                if (mCursor != null) deliverResult(mCursor);
                if (takeContentChanged() || mCursor == null) forceLoad();
            }

            /**
             * Stopping cancels any running load; the cached cursor stays.
             */
            @Override protected final void onStopLoading() {cancelLoad();}

            /**
             * A cancelled load's cursor is never delivered, so it is closed here.
             */
            @Override public final void onCanceled(Cursor cursor) {
                if (cursor != null && !cursor.isClosed()) cursor.close();
            }

            /**
             * Reset stops loading, closes the cached cursor and releases the provider client
             * acquired in the constructor.
             */
            @Override protected final void onReset() {
                super.onReset();
                onStopLoading();
                if (mCursor != null && !mCursor.isClosed())
                    mCursor.close();
                mCursor = null;
                ProviderHelper.closeCompat(mContentProviderClient);
            }
        }

        /**
         * Adapts two Cursors to DiffsCalculator: rows match by cached id, and contents are
         * compared column by column from index 1, past the id column.
         */
        private static final class DiffsCallback extends DiffsCalculator.Callback {
            private final Cursor mOld;
            private final Cursor mNew;

            DiffsCallback(@NonNull Cursor old, @NonNull Cursor _new) {
                mOld = old;
                mNew = _new;
            }

            @Override public final int getOldListSize() {return mOld.getCount();}

            @Override public final int getNewListSize() {return mNew.getCount();}

            @Override public final boolean areItemsTheSame(int oldItemPos, int newItemPos) {
                return mOld.mIds[oldItemPos] == mNew.mIds[newItemPos];
            }

            /**
             * Returns null when the rows count as equal and a PayloadValues otherwise: empty if
             * the column sets differ, or mapping each changed column name to {old, new}. Example:
             * title a to b and count 5 to 7 gives {title: [a, b], count: [5, 7]}.
             */
            @Override public final DiffsCalculator.PayloadValues areContentsTheSame(int oldItemPos, int newItemPos) {
                final DiffsCalculator.PayloadValues p = new DiffsCalculator.PayloadValues();
                synchronized (mOld) {
                    mOld.moveToPosition(oldItemPos);
                    mNew.moveToPosition(newItemPos);
                    if (!Arrays.equals(mOld.getColumnNames(), mNew.getColumnNames())) {
                        return p;
                    }
                    if (mOld.getColumnCount() == 1) // skipped '_id' column
                            return null;
                    for (int i = 1; i < mOld.getColumnCount(); i++) {
                        Object[] diffs;
                        final int type = mOld.getType(i);
                        final String field = mOld.getColumnName(i);
                        // A changed storage type reports both values as read by cursorRowToObject,
                        // without comparing them.
                        diffs = type != mNew.getType(i) ? new Object[]{
                                ProviderHelper.cursorRowToObject(mOld, i),
                                ProviderHelper.cursorRowToObject(mNew, i)}
                                : getDiff(mOld, mNew, i, type);
                        if (diffs != null)
                            p.put(field, diffs);
                    }
                }
                return !p.isEmpty() ? p : null;
            }

            /**
             * Compares one column of the current rows by type: integers as long, floats with
             * Float.compare (NaN equals NaN, but 0.0 and -0.0 differ), and strings null-safely
             * with TextUtils.equals. Blob and null columns always return null, so they never
             * appear in a payload.
             */
            private static Object[] getDiff(@NonNull Cursor oldCur, @NonNull Cursor newCur,
                                            int pos, int type) {
                switch (type) {
                    case android.database.Cursor.FIELD_TYPE_INTEGER: {
                        final long _old = oldCur.getLong(pos);
                        final long _new = newCur.getLong(pos);
                        return _old != _new ? new Object[]{_old, _new} : null;
                    }
                    case android.database.Cursor.FIELD_TYPE_FLOAT: {
                        final float _old = oldCur.getFloat(pos);
                        final float _new = newCur.getFloat(pos);
                        return Float.compare(_old, _new) != 0 ? new Object[]{_old, _new} : null;
                    }
                    case android.database.Cursor.FIELD_TYPE_STRING: {
                        final String _old = oldCur.getString(pos);
                        final String _new = newCur.getString(pos);
                        return !TextUtils.equals(_old, _new) ? new Object[]{_old, _new} : null;
                    }
                    case android.database.Cursor.FIELD_TYPE_BLOB:
                    case android.database.Cursor.FIELD_TYPE_NULL:
                    default:
                        return null;
                }
            }
        }
    }
}
