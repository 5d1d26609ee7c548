/*
 * Relays list change events to any number of RecyclerView adapter observers:
 * DataSetObserver.onChanged() becomes a full data-set change, and each ListUpdateCallback event
 * becomes the matching item-range notification. Every public callback forwards to one private
 * Observable, which walks its observer list under that list's lock. Observers must be registered
 * through registerObserver before events reach them. Events that arrive while no observer is
 * registered are dropped.
 */
package com.galnevik.internal.common.provider;

import android.database.DataSetObserver;
import android.database.Observable;
import android.support.v7.util.ListUpdateCallback;
import android.support.v7.widget.RecyclerView;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Effectively merging DataSet trigger events to Recycler actions.
 * <p>
 * This class redirects {@link DataSetObserver} and {@link ListUpdateCallback} events to
 * multiple {@link RecyclerView.AdapterDataObserver}s.
 */
@Keep
@KeepPublicProtectedClassMembers
public final class RecyclerDataObserver extends DataSetObserver implements ListUpdateCallback {

    /**
     * Holds the registered adapter observers and fans each event out to them, so the outer class
     * only needs to delegate.
     */
    private static final class AdapterDataSetObservable
            extends Observable<RecyclerView.AdapterDataObserver>
            implements ListUpdateCallback {

        @Override
        public final void onInserted(final int position, final int count) {
            synchronized (mObservers) {
                // Walks the list from the end. If an observer unregisters itself during its
                // callback, removing index i shifts only entries that have already been visited,
                // so no observer is skipped.
                for (int i = mObservers.size() - 1; i >= 0; i--) {
                    mObservers.get(i).onItemRangeInserted(position, count);
                }
            }
        }

        @Override
        public final void onRemoved(final int position, final int count) {
            synchronized (mObservers) {
                for (int i = mObservers.size() - 1; i >= 0; i--) {
                    mObservers.get(i).onItemRangeRemoved(position, count);
                }
            }
        }

        @Override
        public final void onMoved(final int fromPosition, final int toPosition) {
            synchronized (mObservers) {
                for (int i = mObservers.size() - 1; i >= 0; i--) {
                    // ListUpdateCallback reports a move for a single item, so the item count is
                    // always 1. For example, onMoved(2, 5) becomes onItemRangeMoved(2, 5, 1).
                    mObservers.get(i).onItemRangeMoved(fromPosition, toPosition, 1);
                }
            }
        }

        @Override
        public final void onChanged(final int position, final int count, final Object payload) {
            synchronized (mObservers) {
                for (int i = mObservers.size() - 1; i >= 0; i--) {
                    mObservers.get(i).onItemRangeChanged(position, count, payload);
                }
            }
        }

        /**
         * Notifies the attached observers that the data has changed.
         */
        private void notifyChanged() {
            // Sends a range-less change, which tells each adapter observer to treat the whole data
            // set as changed.
            synchronized (mObservers) {
                for (int i = mObservers.size() - 1; i >= 0; i--) {
                    mObservers.get(i).onChanged();
                }
            }
        }
    }

    private final AdapterDataSetObservable mObservable = new AdapterDataSetObservable();

    @Override
    public final void onChanged() {
        mObservable.notifyChanged();
    }

    @Override
    public final void onInserted(final int position, final int count) {
        mObservable.onInserted(position, count);
    }

    @Override
    public final void onRemoved(final int position, final int count) {
        mObservable.onRemoved(position, count);
    }

    @Override
    public final void onMoved(final int fromPosition, final int toPosition) {
        mObservable.onMoved(fromPosition, toPosition);
    }

    @Override
    public final void onChanged(final int position, final int count, final Object payload) {
        mObservable.onChanged(position, count, payload);
    }

    /**
     * Uses android.database.Observable, which throws if the observer is null or is already
     * registered.
     */
    public final void registerObserver(final RecyclerView.AdapterDataObserver observer) {
        mObservable.registerObserver(observer);
    }

    /**
     * The underlying Observable throws if this observer was never registered.
     */
    public final void unregisterObserver(final RecyclerView.AdapterDataObserver observer) {
        mObservable.unregisterObserver(observer);
    }

    public final void unregisterAll() {
        mObservable.unregisterAll();
    }
}
