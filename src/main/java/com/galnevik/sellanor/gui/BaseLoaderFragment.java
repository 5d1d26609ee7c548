/*
 * Base fragment that runs CursorLoaders on content URIs supplied by subclasses. load asks
 * getUriByLoaderId for a URI and packs the query into a Bundle. It then starts or restarts the
 * loader with one shared LoaderCallbacks, which builds the CursorLoader and passes results back by
 * id to onLoadFinished and onLoadReset. The ids in use are saved through onSaveState and read back
 * in onCreate, so onActivityCreated can reattach the callbacks to loaders that still exist.
 * onDestroy drops the callbacks and then destroys every tracked loader.
 */
package com.galnevik.sellanor.gui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.galnevik.baseui.BaseFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class BaseLoaderFragment extends BaseFragment {

    @SuppressWarnings("unused")
    private static final String TAG = BaseLoaderFragment.class.getCanonicalName();

    private static final String STATE_LOADER_IDS = "loaderIds";

    /**
     * Keys of the Bundle built in load and read in onCreateLoader; both sides must use the same
     * keys.
     */
    private static final String EXTRA_URI = "com.sellanor.extras.URI";
    private static final String EXTRA_PROJECTION = "com.sellanor.extras.PROJECTION";
    private static final String EXTRA_SELECTION = "com.sellanor.extras.SELECTION";
    private static final String EXTRA_SELECTION_ARGS = "com.sellanor.extras.SELECTION_ARGS";
    private static final String EXTRA_SORT_ORDER = "com.sellanor.extras.SORT_ORDER";

    /**
     * Ids of loaders started through load. load adds an id only when it is absent, so each id
     * appears once.
     */
    private final ArrayList<Integer> mLoaderIds = new ArrayList<>();

    /**
     * Captured in onCreate and cleared in onDestroy; onCreateLoader returns null while it is null.
     */
    private Context mApplicationContext = null;
    private LoaderCallbacks mLoaderCallbacks = null;

    @Override
    protected void onCreate(Bundle savedInstanceState, Bundle arguments) {
        super.onCreate(savedInstanceState, arguments);

        this.mApplicationContext = getApplicationContext();

        // Any non-empty arguments bundle must carry the id list, because addAll of a null list
        // throws NullPointerException.
        if(!arguments.isEmpty()) {
            this.mLoaderIds.clear();
            this.mLoaderIds.addAll(
                    arguments.getIntegerArrayList(STATE_LOADER_IDS)
            );
        }
        // Safe to call again: an existing callbacks object is kept.
        this.createLoaderCallbacks();
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final LoaderManager loaderManager = getLoaderManager();
        if(null != loaderManager) {
            // Only ids whose loader still exists are reinitialised. initLoader with an existing id
            // reuses that loader, so the null args are never read. It also switches the loader to
            // the current callbacks and delivers any data it already holds.
            for(int i = 0; i < this.mLoaderIds.size(); ++i) {

                int loaderId = this.mLoaderIds.get(i);

                final Loader loader = loaderManager.getLoader(loaderId);
                if(null == loader) {
                    continue;
                }

                loaderManager.initLoader(loaderId, null, this.mLoaderCallbacks);
            }
        }
    }

    @Override
    protected void onSaveState(Bundle arguments) {
        super.onSaveState(arguments);

        // Saves the live list, so the state holds every id tracked at the moment of saving.
        arguments.putIntegerArrayList(STATE_LOADER_IDS,
                this.mLoaderIds
        );
    }


    @Override
    public void onDestroy() {
        // Callbacks are cleared before the loaders are destroyed. Any onLoaderReset fired by
        // destroyLoader then finds an empty weak reference and does not reach onLoadReset.
        this.destroyLoaderCallbacks();
        this.recycleLoaders();

        this.mApplicationContext = null;

        super.onDestroy();
    }

    /**
     * Retrieves the URI associated with a given loader identifier
     * @param loaderId the loader identifier
     * @return URI
     */
    protected String getUriByLoaderId(
            final int loaderId
    ) {
        // override me
        return null;
    }

    /**
     * Called when the loader process has finished
     * @param loaderId   the loader identifier
     * @param resultant the result set
     */
    protected void onLoadFinished(
            final int loaderId,
            final Cursor resultant
    ) {
        // override me
    }

    /**
     * Called when the loader process has reset
     * @param loaderId the loader identifier
     */
    protected void onLoadReset(
            final int loaderId
    ) {
        // override me
    }

    /**
     * Keeps one callbacks object per fragment, shared by all loader ids.
     */
    private final void createLoaderCallbacks() {
        if(null != this.mLoaderCallbacks) {
            return;
        }
        this.mLoaderCallbacks = new LoaderCallbacks(this);
    }

    private final void destroyLoaderCallbacks() {
        if(null == this.mLoaderCallbacks) {
            return;
        }
        this.mLoaderCallbacks.onDestroy();
        this.mLoaderCallbacks = null;
    }

    /**
     * Loads a new cursor object, or restarts an existing one
     * @param loaderId       the loader identifier
     * @param projection    the cursor projection
     * @param selection     the cursor selection
     * @param selectionArgs the cursor selection arguments
     * @param sortOrder     the cursor sort order
     */
    protected final void load(
            final int loaderId,
            final String[] projection,
            final String selection,
            final String[] selectionArgs,
            final String sortOrder
    ) {
        // Calls made before onCreate or after onDestroy have no callbacks and are ignored.
        if(null == this.mLoaderCallbacks) {
            return;
        }

        LoaderManager loaderManager = this.getLoaderManager();

        if(null == loaderManager) {
            return;
        }

        String uri = this.getUriByLoaderId(loaderId);

        // The default getUriByLoaderId returns null, so load does nothing unless a subclass maps
        // the id to a URI.
        if(TextUtils.isEmpty(uri)) {
            return;
        }

        final Bundle bundle = new Bundle();

        bundle.putString(EXTRA_URI, uri);
        bundle.putStringArray(EXTRA_PROJECTION, projection);
        bundle.putString(EXTRA_SELECTION, selection);
        bundle.putStringArray(EXTRA_SELECTION_ARGS, selectionArgs);
        bundle.putString(EXTRA_SORT_ORDER, sortOrder);

        // For example, the first load(1, ...) adds 1 and calls initLoader. A second load(1, ...)
        // calls restartLoader with the new bundle, which replaces the earlier query.
        if(this.mLoaderIds.contains(loaderId)) {
            loaderManager.restartLoader(loaderId, bundle, this.mLoaderCallbacks);

        } else {

            this.mLoaderIds.add(loaderId);
            loaderManager.initLoader(loaderId, bundle, this.mLoaderCallbacks);
        }
    }

    private final void recycleLoaders() {

        LoaderManager loaderManager = this.getLoaderManager();
        if(null == loaderManager) {
            return;
        }

        // Removing through the iterator empties the list as it goes; every entry is removed,
        // including a null one that has no loader to destroy.
        for (final Iterator<Integer> iterator = this.mLoaderIds.iterator(); iterator.hasNext(); ) {

            Integer lId = iterator.next();

            if(null != lId) {
                loaderManager.destroyLoader(lId);
            }

            iterator.remove();
        }
    }

    /**
     * Final, so subclasses cannot swap in another LoaderManager for the one load and
     * recycleLoaders use.
     */
    @Override
    public final LoaderManager getLoaderManager() {
        //  @return The {@link LoaderManager} for this fragment.
        // @see Fragment
        return super.getLoaderManager();
    }

    final Context getApplicationContext() {
        return this.mApplicationContext;
    }

    /**
     * Holds the fragment weakly, so the LoaderManager's reference to these callbacks does not keep
     * the fragment alive. Each callback returns early once the reference is cleared by onDestroy
     * or collected.
     */
    final class LoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        private final WeakReference<BaseLoaderFragment> mBaseLoaderFragment;

        public LoaderCallbacks(
                BaseLoaderFragment baseLoaderFragment
        ) {
            this.mBaseLoaderFragment = new WeakReference<>(baseLoaderFragment);
        }

        public final void onDestroy() {
            this.mBaseLoaderFragment.clear();
        }

        @Override
        public final Loader<Cursor> onCreateLoader(
                final int id,
                Bundle args
        ) {
            final BaseLoaderFragment instance = this.mBaseLoaderFragment.get();

            if(null == instance) {
                return null; // returns GC'd reference
            }

            final Context context = instance.getApplicationContext();
            if(null == context) {
                return null;
            }

            // args always comes from load here, because onActivityCreated passes null only for
            // loaders that already exist, and initLoader does not call onCreateLoader for those.
            return new CursorLoader(
                    context,
                    Uri.parse(args.getString(EXTRA_URI)),
                    args.getStringArray(EXTRA_PROJECTION),
                    args.getString(EXTRA_SELECTION),
                    args.getStringArray(EXTRA_SELECTION_ARGS),
                    args.getString(EXTRA_SORT_ORDER)
            );
        }

        @Override
        public final void onLoadFinished(
                final Loader<Cursor> loader,
                final Cursor data
        ) {
            final BaseLoaderFragment instance = this.mBaseLoaderFragment.get();

            if(null == instance) {
                return; // returns GC'd reference
            }
            // loader.getId() is the id given to initLoader or restartLoader, so subclasses can
            // tell their queries apart.
            instance.onLoadFinished(loader.getId(), data);
        }

        @Override
        public final void onLoaderReset(Loader<Cursor> loader) {
            final BaseLoaderFragment instance = this.mBaseLoaderFragment.get();

            if (null == instance) {
                return; // returns GC'd reference
            }

            instance.onLoadReset(loader.getId());
        }
    }
}
