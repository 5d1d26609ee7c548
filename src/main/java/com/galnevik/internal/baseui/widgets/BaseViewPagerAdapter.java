package com.galnevik.internal.baseui.widgets;

import android.content.ContentValues;
import android.database.DataSetObserver;
import android.support.annotation.CheckResult;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import com.galnevik.internal.common.Objects;
import com.galnevik.internal.common.provider.DataSet;

import java.lang.reflect.Field;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public abstract class BaseViewPagerAdapter extends PagerAdapter {

    private static final String TAG = "BaseViewPagerAdapter";

    /**
     * Reused for every page. getValues fills it before the subclass reads it in
     * instantiateItem(ViewGroup, ContentValues).
     */
    private final ContentValues mContentValues = new ContentValues();
    /**
     * Maps the item ID, narrowed to int, to the position where the page was instantiated.
     * getItemPosition compares against it.
     */
    private final SparseIntArray mPositions = new SparseIntArray();
    private final DataSet.Dir mDataSet;

    public BaseViewPagerAdapter(@NonNull final DataSet.Dir dataSet) {
        super();
        mDataSet = dataSet;
    }

    @Override
    public final int getCount() {
        return mDataSet.getCount();
    }

    /**
     * Create the page for the given position.
     *
     * @param container  The containing View in which the page will be shown.
     * @param position   The page position to be instantiated.
     * @return Returns an Object representing the new page. This does not
     * need to be a View, but can be some other container of the page.
     */
    @Override
    @NonNull
    @SuppressWarnings({"SimplifiableIfStatement", "unchecked"})
    public final Object instantiateItem(@NonNull final ViewGroup container,
                                        final int position) {
        // Gives -1 when getValues finds no values. Only IDs above 0 get a page.
        final long itemId = mDataSet.getValues(position, mContentValues) ? mDataSet.getItemId(position) : -1;
        if (itemId > 0) {
            putPositionById(itemId, position);
            // The child count is taken before the subclass adds its page. The subclass must append
            // exactly one view at the end, and that view is the one tagged with the ID.
            final int childCount = container.getChildCount();
            instantiateItem(container, mContentValues);
            container.getChildAt(childCount)
                    .setTag(itemId);
        }
        // The ID itself, boxed as a Long, is the page key. For IDs not above 0 no view is added,
        // so isViewFromObject matches nothing.
        return itemId;
    }

    /**
     * Remove a page for the given position.  The adapter is responsible
     * for removing the view from its container, although it only must ensure
     * this is done by the time it returns from {@link #finishUpdate(ViewGroup)}.
     *
     * @param container  The containing View from which the page will be removed.
     * @param position   The page position to be removed.
     * @param objectId   The same object that was returned by
     *                   {@link #instantiateItem(ViewGroup, int)}.
     */
    @Override
    public final void destroyItem(final ViewGroup container,
                                  final int position,
                                  final Object objectId) {
        // Unboxes the Long returned by instantiateItem.
        final long itemId = (long) objectId;
        deletePositionById(itemId);

        // The view may be missing when instantiateItem added none.
        final View view = findViewById(container, itemId);
        if (view == null) {
            return;
        }
        // The tag is cleared so the detached view no longer matches this ID.
        view.setTag(null);
        container.removeView(view);
    }

    /**
     * When {@link #notifyDataSetChanged()} is called, the adapter will iterate
     * over its existing pages, comparing each with its previous position
     * from the last data set, and:
     *
     * <ul>
     *     <li>Pages that no longer exist will be removed</li>
     *     <li>Pages with a new position will be moved to the new position
     *     along the pager axis</li>
     *     <li>Pages with the same position required no special handling</li>
     * </ul>
     *
     * @param objectId The page's object.
     * @return {@link #POSITION_NONE}, {@link #POSITION_UNCHANGED} or the new position.
     */
    @Override
    public final int getItemPosition(final Object objectId) {
        final long itemId = (long) objectId;
        int itemPosition = mDataSet.getPositionById(itemId);
        // Example: a page stored at position 2 and still at 2 gives POSITION_UNCHANGED; one now at
        // 4 gives 4; one no longer in the data set gives POSITION_NONE.
        if (itemPosition == -1) {
            itemPosition = POSITION_NONE;
        } else if (getPositionById(itemId) == itemPosition) {
            itemPosition = POSITION_UNCHANGED;
        } else {
            putPositionById(itemId, itemPosition);
        }
        return itemPosition;
    }

    @Nullable
    protected View findViewById(final ViewGroup container,
                                final long itemId) {
        // findViewWithTag compares tags with equals, so the Long tag matches an equal boxed ID.
        return container.findViewWithTag(itemId);
    }

    @CheckResult
    private int getPositionById(@IntRange(from = 1L) final long itemId) {
        return mPositions.get(Objects.toIntExact(itemId), -1);
    }

    private void deletePositionById(@IntRange(from = 1L) final long itemId) {
        mPositions.delete(Objects.toIntExact(itemId));
    }

    private void putPositionById(@IntRange(from = 1L) final long itemId,
                                 @IntRange(from = 0L) final int position) {
        mPositions.put(Objects.toIntExact(itemId), position);
    }

    /**
     * Determines whether a page View is associated with a specific key object
     * as returned by {@link #instantiateItem(ViewGroup, int)}. This method is
     * required for a PagerAdapter to function properly.
     *
     * @param view     Page View to check for association with
     *                 <code>objectId</code>
     * @param objectId Object to check for association with
     *                 <code>view</code>
     * @return True if <code>view</code> is associated with the key object
     * <code>objectId</code>
     */
    @Override
    public final boolean isViewFromObject(final View view,
                                          final Object objectId) {
        // Both the tag and the key are boxed Longs, so equal IDs match.
        return Objects.equals(view.getTag(), objectId);
    }

    public final void bind(@NonNull final ViewPager viewPager) {
        // The pager's observer is read after setAdapter, so the data set is bound to the observer
        // the pager holds for this adapter.
        viewPager.setAdapter(this);

        final DataSetObserver dataSetObserver = getObserver(viewPager);
        if (dataSetObserver != null) {
            mDataSet.bind(dataSetObserver);
        }
    }

    public final void unbind(@NonNull final ViewPager viewPager) {

        // The observer is read before setAdapter(null), so the data set is unbound from the same
        // observer it was bound to.
        final DataSetObserver dataSetObserver = getObserver(viewPager);
        if (dataSetObserver != null) {
            mDataSet.unbind(dataSetObserver);
        }
        viewPager.setAdapter(null);
    }

    // Reads the pager's private observer field by reflection.
    @Nullable
    private static DataSetObserver getObserver(@NonNull final ViewPager viewPager) {

        Object dataSetObserver = null;
        @SuppressWarnings("TryWithIdenticalCatches")
        Field field = null;

        try {
            // This depends on ViewPager declaring a field named mObserver. A missing field or
            // access failure is logged and yields null.
            field = ViewPager.class.getDeclaredField("mObserver");
            final boolean isAccessible = field.isAccessible();
            if (!isAccessible) {
                field.setAccessible(true);
            }
            dataSetObserver = field.get(viewPager);
            // Restores the accessibility flag the field had before.
            if (!isAccessible) {
                field.setAccessible(false);
            }
        } catch (NoSuchFieldException e) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, e);
            }
        } catch (IllegalAccessException e) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, e);
            }
        }
        // A value that is not a DataSetObserver also gives null.
        return (dataSetObserver == null || !(dataSetObserver instanceof DataSetObserver)) ? null : (DataSetObserver) dataSetObserver;
    }

    protected abstract void instantiateItem(ViewGroup container,
                                            ContentValues values);
}
