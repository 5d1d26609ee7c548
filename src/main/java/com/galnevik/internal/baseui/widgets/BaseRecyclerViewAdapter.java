package com.galnevik.internal.baseui.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.OperationCanceledException;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;

import com.galnevik.internal.common.DiffsCalculator;
import com.galnevik.internal.common.Objects;
import com.galnevik.internal.common.Utils;
import com.galnevik.internal.common.provider.DataSet;

import java.io.Closeable;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import proguard.annotation.Keep;
import proguard.annotation.KeepName;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Implementation of the {@link android.support.v7.widget.RecyclerView.Adapter RecyclerView.Adapter}
 * which loads its values from the {@link DataSet.Dir DataSet.Dir}.
 * <p>
 * <b>Usage:</b>
 * <p>
 * 1. Implement the {@link #onCreateViewHolder(Context, AttributeSet)} method.<br>
 * 2. <u><i>Optional</i></u>, implement the
 * {@link BaseViewHolder#onBindPayload(Object)} method. A payload which is not a
 * {@link DiffsCalculator.PayloadValues PayloadValues} instance is passed to it as is.<br>
 * 3. <u><i>Optional</i></u>, implement the
 * {@link BaseViewHolder#onColumnChanged(String, Object, Object)}
 * method. Return: <br>
 *     <ol>
 *         <li><b>"true"</b> - <i>to rebind the payload</i>,</li>
 *         <li><b>"false"</b> - <i>to ignore the change</i>.</li>
 *     </ol>
 * <p>
 * 4. <u><i>Optional</i></u>, implement the
 * {@link BaseViewHolder#loadInBackground(long, CancellationSignal)}
 * method. It is called when the adapter has a cache and
 * {@link BaseViewHolder#onBindPayload(Object)} returns {@code true}.
 * <p>
 * Do the loading and return the value if task is not canceled.
 *
 * @param <VH> A subclass of {@link BaseViewHolder}.
 */
@Keep
@KeepPublicProtectedClassMembers
public abstract class BaseRecyclerViewAdapter<VH extends BaseRecyclerViewAdapter.BaseViewHolder> extends RecyclerView.Adapter<VH> implements Closeable {

    /**
     * Tag for log output.
     */
    private static final String TAG = "BaseRecyclerViewAdapter";

    /**
     * One executor is shared by every adapter instance, so loads from all lists go through it.
     */
    private static final ExecutorService EXECUTOR = Utils.newExecutor();

    /**
     * At most one Task per item ID. It is filled only when a cache exists, since startLoad is
     * reached only through the cached bind.
     */
    private final ArrayMap<Long, Task> mTasks = new ArrayMap<>();

    /**
     * The callback holds the adapter weakly, so messages still queued on the main looper do not
     * keep it alive.
     */
    private final Callback mCallback = new Callback(this);

    /**
     * Because this handler runs on the main looper, load results and released values are delivered
     * on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), mCallback);

    @NonNull
    Context mContext;

    private final DataSet.Dir mDataSet;
    private final Cache mCache;
    @Nullable
    private final AttributeSet mAttributeSet;

    public BaseRecyclerViewAdapter(@NonNull final Context context,
                                   @LayoutRes final int resource,
                                   @NonNull final DataSet.Dir dataSet) {
        super();
        mContext = context;
        mDataSet = dataSet;
        // Without a cache no background load is ever started, and stopLoad does nothing.
        mCache = null;
        // A resource of -1 means there is no layout: view holders then get a null attribute set.
        mAttributeSet = (resource == -1) ? null : getAttributes(context, resource);
        // Without stable IDs, ViewHolder.getItemId() returns NO_ID. The holder's ID is what keys
        // tasks and cache entries.
        setHasStableIds(true);
    }

    public BaseRecyclerViewAdapter(@NonNull final Context context,
                                   @LayoutRes final int resource,
                                   @NonNull final DataSet.Dir dataSet,
                                   final int cacheSize) {
        super();
        mContext = context;
        mDataSet = dataSet;
        // cacheSize counts entries, because LruCache sizes each entry as 1 unless sizeOf is
        // overridden.
        mCache = new Cache(cacheSize, this);
        mAttributeSet = (resource == -1) ? null : getAttributes(context, resource);
        // The holder's ID keys tasks and cache entries, so stable IDs are required.
        setHasStableIds(true);
    }

    @NonNull
    private static AttributeSet getAttributes(@NonNull final Context context,
                                              @LayoutRes final int resource) {
        return Xml.asAttributeSet(context.getResources().getLayout(resource));
    }

    /**
     * Be sure to call this method to free the resources.
     */
    @Override
    public void close() {
        // Each entry is removed before its task is closed. Closing cancels the signal, so a load
        // still running ends with what 0 (its value goes to onCachedEntryRemoved) or with no
        // message.
        for (final Iterator<Map.Entry<Long, Task>> it = mTasks.entrySet().iterator(); it.hasNext(); ) {
            final Map.Entry<Long, Task> entry = it.next();
            it.remove();
            entry.getValue().close();
        }

        if (mCache != null) {
            // evictAll hands every cached value to onCachedEntryRemoved through
            // Cache.entryRemoved.
            mCache.evictAll();
        }
    }

    /**
     * Return a new {@link BaseViewHolder subclass} for the specified item.
     *
     * @param context Current context.
     * @param attrs   The attribute set.
     * @return A new {@link BaseViewHolder subclass}.
     */
    @NonNull
    protected abstract VH onCreateViewHolder(@NonNull final Context context,
                                             @Nullable final AttributeSet attrs);

    /**
     * Called when the item is recycled in order to stop the currently running
     * {@link Task} for its {@link BaseViewHolder#getItemId() item ID}, destroy
     * the view holder and clear its data.
     *
     * @param view The view holder.
     */
    @Override
    public void onViewRecycled(@NonNull final VH view) {
        // The load is cancelled first, so a late result is not bound to a holder now showing
        // another item. onDestroy runs while mData still holds the old values.
        stopLoad(view.getItemId());
        view.onDestroy();
        view.mData.clear();
        super.onViewRecycled(view);
    }

    /**
     * Return a new {@link BaseViewHolder subclass} for the specified item.
     *
     * @param parent   The view group.
     * @param viewType Not used.
     * @return A new {@link BaseViewHolder subclass}.
     */
    @Override
    public final VH onCreateViewHolder(final ViewGroup parent,
                                       final int viewType) {
        // getItemViewType always returns the default, so one holder type serves every position.
        return onCreateViewHolder(mContext, mAttributeSet);
    }

    /**
     * Bind a {@link BaseViewHolder subclass} to a new values.
     *
     * @param view     The view holder.
     * @param position The position.
     */
    @Override
    public final void onBindViewHolder(@NonNull final VH view,
                                       final int position) {
        //noinspection ConstantConditions
        if (!mDataSet.getValues(position, view.mData)) {
            // When getValues returns false, onCreate and the cached bind are both skipped.
            return;
        }
        view.onCreate();
        // Passing false means an existing cached value is reused rather than dropped.
        onBindViewHolderCached(view, false);
    }

    /**
     * Bind a {@link BaseViewHolder subclass} with a payload - {@link DataSet.Columns}
     * objects IDs.
     *
     * @param view     The view holder.
     * @param position Not used.
     * @param payloads The payload.
     */
    @Override
    public final void onBindViewHolder(final VH view,
                                       final int position,
                                       final List<Object> payloads) {

        if (payloads.isEmpty()) {
            // With no payload the default falls through to the full bind.
            super.onBindViewHolder(view, position, payloads);
        } else {

            for (final Object payload : payloads) {

                if (!(payload instanceof DiffsCalculator.PayloadValues)) {
                    // This branch also receives objects posted by onNotifyItemLoaded, which passes
                    // the loaded value as the payload.
                    view.onBindPayload(payload);
                } else {
                    // iterate the payload
                    final Object[] data = new Object[2];
                    // data is reused for every key of this payload. get fills data[0] and data[1]
                    // and returns the column key.
                    final DiffsCalculator.PayloadValues payloadValues = (DiffsCalculator.PayloadValues) payload;
                    for (final Iterator it = payloadValues.getIterator(); it.hasNext(); ) {

                        // get data
                        final String key = payloadValues.get(it, data);
                        // The return value of onBindPayload(null) in the other branch is ignored,
                        // so that path never starts a load.
                        if (view.onColumnChanged(key, data[0], data[1])) {

                            // reload the cached payload
                            if (data[1] != null) {
                                // When the second value is non-null, the cached value is dropped
                                // and handed to onCachedEntryRemoved, and the holder is rebound. A
                                // new load starts if onBindPayload returns true.
                                onBindViewHolderCached(view, true);
                            } else {
                                // stop any work for the object
                                view.onBindPayload(null);
                            }

                        }// end if(view.onColumnChanged(...))
                    }// end for iterator
                }// end if(payload instanceof DiffsCalculator.PayloadValues)
            }// end for payloads
        }// end if(payloads.isEmpty())
    }

    /**
     * Invoked by {@link #onBindViewHolder(BaseViewHolder, int)}
     * and {@link #onBindViewHolder(BaseViewHolder, int, List)} in
     * order to get the cached data of the view and invoke the
     * {@link BaseViewHolder#onBindPayload(Object)} with it.
     * <p>
     * In case {@link BaseViewHolder#onBindPayload(Object)} returns {@code true}, the
     * {@link #startLoad(BaseViewHolder, long)} is called
     * which executes a {@link Task}.
     *
     * @param holder     The view holder.
     * @param dropCached {@code True} to delete previous value from cache.
     */
    private void onBindViewHolderCached(final VH holder,
                                        final boolean dropCached) {
        final long itemId = holder.getItemId();
        if (mCache == null) {
            return;
        }
        // remove the previous value
        if (dropCached) {
            // LruCache.remove reports the old value through entryRemoved before the lookup below
            // misses.
            mCache.remove(itemId);
        }
        // A cache miss passes null, and the default onBindPayload returns true for null, so by
        // default a miss triggers a load.
        final boolean needsLoad = holder.onBindPayload(mCache.get(itemId));

        // let's try to load it in background
        if (needsLoad) {
            startLoad(holder, itemId);
        }
    }

    /**
     * Invoked by {@link Callback#handleMessage(Message) Callback.handleMessage(Message)}
     * method when the {@link Task} has finished and the data is loaded from the
     * {@link BaseViewHolder#loadInBackground(long, CancellationSignal)}
     * successfully.
     *
     * @param itemId The item's ID.
     * @param obj    The object set by the implementation of {@link BaseViewHolder#loadInBackground(long, CancellationSignal)}.
     */
    private void onItemLoaded(final long itemId,
                              final Object obj) {
        if (mCache == null) {
            return;
        }
        // Removes the finished task from mTasks. Its close also drops any other queued message
        // carrying the same ID.
        stopLoad(itemId);

        if (obj != null) {
            // Null results are not cached, so the next bind misses again.
            mCache.put(itemId, obj);
            // Only a loaded value is posted; a null result leaves the item as bound.
            onNotifyItemLoaded(itemId, obj, mDataSet);
        }
    }

    /**
     * Invoked by {@link #onItemLoaded(long, Object)} to notify that the item
     * has changed.
     *
     * @param itemId  The item's ID.
     * @param obj     The object.
     * @param dataset The data set.
     */
    protected void onNotifyItemLoaded(final long itemId,
                                      final Object obj,
                                      @NonNull final DataSet.Dir dataset) {
        // The loaded object becomes the payload and reaches onBindPayload through the payload
        // branch. A null obj acts like a change without payload, so the item is fully rebound.
        notifyItemChanged(dataset.getPositionById(itemId), obj);
    }

    /**
     * Invoked by {@link #onBindViewHolderCached(BaseViewHolder, boolean)} when the
     * payload should be loaded.
     *
     * @param holder The view holder.
     * @param itemId The item ID.
     */
    private void startLoad(@NonNull final VH holder, final long itemId) {
        // The item ID, narrowed to int, travels as Message.what. Task and Callback reserve what 0
        // for a cancelled load that produced a value and -1 for nothing to send, so item IDs are
        // expected to avoid both.
        final Task task = new Task(holder, Message.obtain(mHandler, Objects.toIntExact(itemId)));

        // Replacing the mapping closes any earlier task for this ID, which cancels its signal and
        // removes its queued message.
        final Task previous = mTasks.put(itemId, task);
        if (previous != null) {
            previous.close();
        }
        EXECUTOR.execute(task);
    }

    /**
     * Invoked by {@link #onItemLoaded(long, Object)} and
     * {@link #onViewRecycled(BaseViewHolder)} to stop the {@link Task} of the item.
     *
     * @param itemId The item ID.
     */
    private void stopLoad(final long itemId) {
        // Tasks only exist when there is a cache.
        if (mCache == null) {
            return;
        }
        final Task task = mTasks.get(itemId);
        if (task != null) {
            mTasks.remove(itemId);
            task.close();
        }
    }

    @Override
    public final int getItemViewType(final int position) {
        // There is a single view type for every position.
        return super.getItemViewType(position);
    }

    /**
     * Return the ID of the object which is on the {@code position} from the
     * {@link DataSet.Dir DataSet.Dir}.
     *
     * @param position The position.
     * @return The ID of the object.
     */
    @Override
    public final long getItemId(final int position) {
        return mDataSet.getItemId(position);
    }

    @Override
    public final int getItemCount() {
        return mDataSet.getCount();
    }

    /**
     * Bind the data set to the recycler view.
     *
     * @param recyclerView The recycler view.
     */
    @Override
    public final void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        mDataSet.bind(recyclerView);
    }

    /**
     * Unbind the data set from the recycler view.
     *
     * @param recyclerView The recycler view.
     */
    @Override
    public final void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
        mDataSet.unbind(recyclerView);
    }

    /**
     * Invoked by {@link Cache#entryRemoved(boolean, Long, Object, Object)} method
     * and by {@link Callback#handleMessage(Message)} when a canceled {@link Task}
     * has loaded a value.
     * <p>
     * Does nothing by default.
     *
     * @param obj The entry value.
     */
    @Keep
    @KeepName
    protected void onCachedEntryRemoved(@NonNull final Object obj) {
    }

    /**
     * An instances of this class are used by the {@link BaseRecyclerViewAdapter}.
     */
    @Keep
    @KeepPublicProtectedClassMembers
    @SuppressWarnings({"unused", "SameReturnValue"})
    public static class BaseViewHolder extends RecyclerView.ViewHolder {

        // Filled by DataSet.getValues in onBindViewHolder and cleared on recycle, after onDestroy.
        final Bundle mData;

        public BaseViewHolder(@NonNull final View itemView) {
            super(itemView);
            mData = new Bundle();
        }

        /**
         * Return a View for the attrs, using the given context.
         *
         * @param context      The context.
         * @param attrs        The attrs.
         * @param style        The default style attribute.
         * @param defStyleRes  The default style resource, used by the four-argument constructor.
         * @return The new view.
         */
        @NonNull
        private static View createViewCompat(@Nullable final Context context,
                                             @Nullable final AttributeSet attrs,
                                             @IdRes final int style,
                                             @IdRes final int defStyleRes) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return createViewBase(context, attrs, style);
            } else {
                return createViewLollipop(context, attrs, style, defStyleRes);
            }
        }

        @TargetApi(Build.VERSION_CODES.BASE)
        @NonNull
        private static View createViewBase(@Nullable final Context context,
                                           @Nullable final AttributeSet attrs,
                                           @IdRes final int style) {
            return new View(context, attrs, style);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @NonNull
        private static View createViewLollipop(@Nullable final Context context,
                                               @Nullable final AttributeSet attrs,
                                               @IdRes final int style,
                                               @IdRes final int defStyleRes) {
            return new View(context, attrs, style, defStyleRes);
        }

        /**
         * Get the {@link DataSet.Columns DataSet.Columns} value.
         *
         * @param key The key.
         * @return The value or {@code null} in case the value was not found.
         */
        @Nullable
        public final byte[] getByteArray(@NonNull final String key) {
            return mData.getByteArray(key);
        }

        /**
         * Get the {@link DataSet.Columns DataSet.Columns} value.
         *
         * @param key The key.
         * @return The value or {@code null} in case the value was not found.
         */
        @Nullable
        public final String getString(@NonNull final String key) {
            return mData.getString(key, null);
        }

        /**
         * Get the {@link DataSet.Columns DataSet.Columns} value.
         *
         * @param key The key.
         * @return The value or {@code 0} in case the value was not found.
         */
        public final int getInt(@NonNull final String key) {
            return mData.getInt(key);
        }

        /**
         * Get the {@link DataSet.Columns DataSet.Columns} value.
         *
         * @param key The key.
         * @return The value or {@code 0.0} in case the value was not found.
         */
        public final double getDouble(final String key) {
            return mData.getDouble(key);
        }

        /**
         * Called by the {@link Task} started when
         * {@link BaseViewHolder#onBindPayload(Object)} returns {@code true}.
         * <p>
         * This method is invoked in background thread, so the process
         * <i>may take</i> long time to complete.
         *
         * @param itemId         The item ID.
         * @param signal         The signal. Check the state while doing work. Throws an
         *                       {@link OperationCanceledException }, in case the task is canceled.
         * @throws OperationCanceledException The task is canceled.
         * @return {@code null} in case there is nothing to post, else the loaded value.
         */
        @WorkerThread
        @Nullable
        protected Object loadInBackground(final long itemId,
                                          @NonNull final CancellationSignal signal) throws OperationCanceledException {
            return null;
        }

        /**
         * Bind a payload - <b><i>anything</i></b> to this view holder.
         *
         * @param payload The payload.
         * @return {@code True} to post the implemented task, else - {@code false}.
         */
        @Keep
        @KeepName
        protected boolean onBindPayload(@Nullable final Object payload) {
            // By default a load is requested only when nothing is cached.
            return payload == null;
        }

        /**
         * Invoked by {@link BaseRecyclerViewAdapter#onBindViewHolder(BaseViewHolder, int, List)} method
         * when a column from the object (with the item ID which "is being" binded)
         * is changed.
         *
         * @param key The key. The {@link DataSet.Columns DataSet.Columns}
         *            key name.
         * @param newValue The first value of the change.
         * @param oldValue The second value of the change. When it is not {@code null}
         *                 the cached payload is reloaded, else
         *                 {@link BaseViewHolder#onBindPayload(Object)} is called with {@code null}.
         * @return {@code True} to handle the change, {@code false} to ignore it.
         */
        @SuppressWarnings("SameReturnValue")
        @Keep
        @KeepName
        protected boolean onColumnChanged(@NonNull final String key,
                                          @Nullable final Object newValue,
                                          @Nullable final Object oldValue) {
            // By default every column change is ignored, so PayloadValues payloads rebind nothing.
            return false;
        }

        protected void onCreate() {
        }

        /**
         * Called to do any cleanup before clearing the {@link #mData}.
         */
        protected void onDestroy() {
        }
    }// end of class BaseViewHolder

    private static final class Callback implements Handler.Callback {

        private final WeakReference<BaseRecyclerViewAdapter> mAdapter;

        Callback(final BaseRecyclerViewAdapter adapter) {
            mAdapter = new WeakReference<>(adapter);
        }

        /**
         * Call the {@link BaseRecyclerViewAdapter#onCachedEntryRemoved(Object)} method
         * in case the {@link Message#what Message.what} is {@code 0}.
         * <p>
         * Otherwise:
         * call the {@link BaseRecyclerViewAdapter#onItemLoaded(long, Object)} method.
         *
         * @param msg The message.
         * @return True
         */
        @SuppressWarnings({"SimplifiableIfStatement", "unchecked"})
        @Override
        public final boolean handleMessage(final Message msg) {
            // If the adapter has been collected, the message is consumed and dropped.
            final BaseRecyclerViewAdapter adapter = mAdapter.get();

            if (adapter == null) {
                return true;
            }

            // what 0 carries a value from a cancelled load. It is passed on for release rather
            // than cached.
            if (msg.what == 0) {
                adapter.onCachedEntryRemoved(msg.obj);
            } else {
                // Any other what is the item ID set in startLoad.
                adapter.onItemLoaded(msg.what, msg.obj);
            }

            return true;
        }
    }// end of class Callback

    /**
     * A {@link Task} which is created and "runs" when the payload
     * should be loaded.
     * <p>
     * It <b>calls</b> the {@link BaseViewHolder#loadInBackground(long, CancellationSignal)}
     * and checks if the {@link CancellationSignal} is canceled in
     * {@link CancellationSignal#throwIfCanceled()} method.
     * <p>
     * If the task is <b>not</b> canceled, then {@link Message#sendToTarget()} is called.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static final class Task implements Runnable, Closeable {

        private final CancellationSignal mCancellationSignal;
        /**
         * Held weakly so a task waiting in the executor does not keep a recycled holder alive.
         */
        private final WeakReference<BaseViewHolder> mBaseViewHolderWeakReference;
        private final Message mMessage;

        Task(@NonNull final BaseViewHolder view,
             @NonNull final Message message) {
            mCancellationSignal = new CancellationSignal();
            mBaseViewHolderWeakReference = new WeakReference<>(view);
            mMessage = message;
        }

        /**
         * Removes the pending messages of this task and calls the {@link CancellationSignal#cancel()}.
         */
        @Override
        public final void close() {
            // removeMessages by what drops every queued message with this item ID on the main
            // handler, not only this task's. The signal is cancelled after that, so run() sees it.
            mMessage.getTarget().removeMessages(mMessage.what);
            mCancellationSignal.cancel();
        }

        /**
         * Calls the {@link BaseViewHolder#loadInBackground(long, CancellationSignal)} and checks
         * if the {@link CancellationSignal} is canceled in
         * {@link CancellationSignal#throwIfCanceled()} method.
         * <p>
         * If the task is canceled without a loaded value, no message is sent;
         * if it is canceled with a loaded value, the message is sent with
         * {@code what} set to {@code 0}.
         * <p>
         * Any non-{@link OperationCanceledException} exceptions are thrown.
         */
        @WorkerThread
        @Override
        public final void run() {
            try {
                // This is checked before loading, so a task closed while queued does no work.
                // Since obj is still null, what becomes -1 and nothing is sent.
                mCancellationSignal.throwIfCanceled();
                final BaseViewHolder view = mBaseViewHolderWeakReference.get();

                if (view == null) {
                    // This return still runs the finally block: a message with a null obj is sent,
                    // and onItemLoaded runs for the ID.
                    return;
                }
                mMessage.obj = view.loadInBackground(mMessage.what, mCancellationSignal);
                // Checked again after loading, so a value finished after close goes to
                // onCachedEntryRemoved (what 0) instead of into the cache.
                mCancellationSignal.throwIfCanceled();
            } catch (OperationCanceledException ignore) {
                // Example: cancelled with a loaded bitmap gives what 0 and the message is sent;
                // cancelled with nothing gives -1 and the message is skipped.
                mMessage.what = mMessage.obj != null ? 0 : -1;
            } finally {
                // Any other exception also reaches here with what still equal to the item ID. The
                // message is sent before the exception leaves run().
                if (mMessage.what != -1) {
                    mMessage.sendToTarget();
                }
            }
        }
    }// end of class Task

    /**
     * The cache implementation of the {@link LruCache LruCache}.
     * <p>
     * Notify the {@link BaseRecyclerViewAdapter#onCachedEntryRemoved(Object)}
     * when the {@link LruCache#entryRemoved(boolean, Object, Object, Object)}
     * is called.
     */
    private static final class Cache extends LruCache<Long, Object> {

        private final WeakReference<BaseRecyclerViewAdapter> mAdapter;

        public Cache(final int maxSize,
                     final BaseRecyclerViewAdapter adapter) {
            super(maxSize);
            mAdapter = new WeakReference<>(adapter);
        }

        @SuppressWarnings({"SimplifiableIfStatement", "unchecked"})
        @Override
        protected final void entryRemoved(final boolean evicted,
                                          final Long key, final Object oldValue,
                                          final Object newValue) {
            final BaseRecyclerViewAdapter adapter = mAdapter.get();

            if (adapter == null) {
                return;
            }
            // LruCache calls this for eviction, remove, replacement by put and evictAll, each time
            // passing the removed value.
            adapter.onCachedEntryRemoved(oldValue);
        }
    }// end of class Cache
}
