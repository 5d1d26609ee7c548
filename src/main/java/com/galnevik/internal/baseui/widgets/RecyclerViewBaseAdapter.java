/*
 * A cursor-backed RecyclerView adapter with stable ids that tracks one selected item by string id
 * and scrolls every attached RecyclerView to it. select(String) stores the id and rebinds all rows
 * so onBindViewHolderCursor can mark the match. It then scans the cursor for that row's position
 * and smooth-scrolls there when the position changed. setData swaps the cursor and repeats the
 * scan. Subclasses supply view holders and the id comparison.
 */
package com.galnevik.internal.baseui.widgets;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public abstract class RecyclerViewBaseAdapter<VH extends RecyclerView.ViewHolder> extends
    CursorRecyclerAdapter<VH> {

  /**
   * Filled and emptied by the attach and detach callbacks, so scrolling reaches only currently
   * attached views.
   */
  private final HashSet<RecyclerView> mRecyclers = new HashSet<>();

  private String mSelectedId = null;
  /**
   * Starts at 0, so a selection found at position 0 triggers no scroll.
   */
  private int mSelectedPos = 0;

  public RecyclerViewBaseAdapter() {
    super(null);
    setHasStableIds(true);
  }

  @Override
  public void onBindViewHolderCursor(VH holder, Cursor cursor) {
    // With no selection, every row is unselected.
    holder.itemView.setSelected(mSelectedId != null && isEqualsById(mSelectedId, cursor));
  }

  public final void setData(@Nullable Cursor cursor) {
    changeCursor(cursor);
    // Repeats the lookup so the selected row is scrolled to at its place in the new data.
    select(getScrollPosition());
  }

  @Override
  public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
    mRecyclers.add(recyclerView);
  }

  @Override
  public final void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    mRecyclers.remove(recyclerView);
    super.onDetachedFromRecyclerView(recyclerView);
  }

  public final void select(@Nullable String itemId) {
    if (TextUtils.equals(mSelectedId, itemId))
      return;
    mSelectedId = itemId;

    // Rebinding every row clears the old highlight and sets the new one.
    notifyDataSetChanged();
    select(getScrollPosition());
  }

  private void select(int position) {
    if (mSelectedPos == position)
      return;

    for (RecyclerView recycler : mRecyclers)
      recycler.smoothScrollToPosition(position);

    mSelectedPos = position;
  }

  private int getScrollPosition() {
    final Cursor cursor = getCursor();
    // No cursor, an empty id or no match all give 0, the first row.
    if (cursor == null || TextUtils.isEmpty(mSelectedId))
      return 0;

    // The scan moves the shared cursor and leaves it after the last row when nothing matches.
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      if (isEqualsById(mSelectedId, cursor))
        return cursor.getPosition();

      cursor.moveToNext();
    }

    return 0;
  }

  @Override
  @NonNull
  public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

  public abstract boolean isEqualsById(@NonNull String itemIdCurrent, @NonNull Cursor cursor);

  @Keep
  @KeepPublicProtectedClassMembers
  public static class SimpleViewHolder extends RecyclerView.ViewHolder {

    public SimpleViewHolder(View view) {
      super(view);
    }
  }
}
