/*
 * A FrameLayout for grid items that is square by default and can stack a LoaderDrawable with its
 * regular background in one LayerDrawable. Styled attributes choose the loader's XML resource,
 * whether the background sits over or under it, and squareness. The loader is built only once the
 * view has a nonzero padded size: onSizeChanged creates it at that size, merges it into the
 * background, then passes it the last URL given to load. setBackground only records its drawable
 * and defers to the same merge, so nothing is drawn as background until both layers exist.
 */
package com.galnevik.internal.baseui.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.galnevik.internal.baseui.R;
import com.galnevik.internal.baseui.drawables.LoaderDrawable;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class ItemFrameLayout extends FrameLayout {

  private static final String TAG = ItemFrameLayout.class.getSimpleName();

  /**
   * 0 means no loader resource, which stops setBackgroundLoader from creating one.
   */
  private int mBackgroundLoaderResId = 0;

  private Drawable mBackgroundDrawable;
  private LoaderDrawable mBackgroundLoaderDrawable = null;

  /**
   * True puts the background at layer index 0, beneath the loader.
   */
  private boolean mBackgroundUnderLoader = true;
  private String mBackgroundLoaderUrl = null;
  private boolean mSquare = true;

  public ItemFrameLayout(Context context) {
    this(context, null);
  }

  public ItemFrameLayout(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, R.attr.itemLayoutStyle);
  }

  public ItemFrameLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs, defStyleAttr, R.style.Widget_ItemLayout);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public ItemFrameLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                         int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(context, attrs, defStyleAttr, defStyleRes);
  }

  private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    final TypedArray a = context.getTheme().obtainStyledAttributes(
        attrs, R.styleable.ItemFrameLayout, defStyleAttr, defStyleRes);
    try {
      mBackgroundLoaderResId = a.getResourceId(R.styleable.ItemFrameLayout_background_loader, 0);
      // The attribute says the background is over the loader, hence the negation.
      mBackgroundUnderLoader = !a.getBoolean(R.styleable.ItemFrameLayout_background_over, false);
      mSquare = a.getBoolean(R.styleable.ItemFrameLayout_square, true);
    } catch (IndexOutOfBoundsException e) {
      Log.w(TAG, e);
    } finally {
      a.recycle();
    }

    setLayerType(View.LAYER_TYPE_HARDWARE, null);
  }

  @Override
  public final void setBackground(Drawable drawable) {
    // The identity check skips rebuilding layers for the same drawable.
    if (mBackgroundDrawable == drawable)
      return;

    mBackgroundDrawable = drawable;
    // super.setBackground is not called, so the drawable appears only through the layered
    // background built below.
    invalidateBackgroundLoader();
  }

  void invalidateBackgroundLoader() {
    // Both layers are needed; until then nothing is installed.
    if (mBackgroundDrawable == null || mBackgroundLoaderDrawable == null)
      return;

    // The cast relies on any existing background having been installed by this method.
    final LayerDrawable layerDrawable = (LayerDrawable) super.getBackground();
    if (null == layerDrawable) {
      final LayerDrawable layerBackground = new LayerDrawable(
          (mBackgroundUnderLoader) ? new Drawable[]{mBackgroundDrawable, mBackgroundLoaderDrawable} :
              new Drawable[]{mBackgroundLoaderDrawable, mBackgroundDrawable});
      // Ids are 0 for the background and 1 for the loader whatever the stacking order, so the else
      // branch can swap contents by id. With the background over the loader, index 0 (the loader)
      // gets id 1 and index 1 gets id 0.
      layerBackground.setId(0, (mBackgroundUnderLoader) ? 0 : 1);
      layerBackground.setId(1, (mBackgroundUnderLoader) ? 1 : 0);

      super.setBackgroundDrawable(layerBackground);
    } else {
      // Reuses the existing stack, replacing contents, for example after a resize recreated the
      // loader.
      layerDrawable.setDrawableByLayerId(0, mBackgroundDrawable);
      layerDrawable.setDrawableByLayerId(1, mBackgroundLoaderDrawable);
    }
  }

  public final void load(String srcUrl) {
    // An unchanged URL is ignored; TextUtils.equals treats two nulls as equal.
    if (TextUtils.equals(mBackgroundLoaderUrl, srcUrl))
      return;
    mBackgroundLoaderUrl = srcUrl;

    invalidateLoaderUrl();
  }

  private void invalidateLoaderUrl() {
    // Without a loader the URL is only stored and applied once setBackgroundLoader creates one.
    if (mBackgroundLoaderDrawable == null || TextUtils.isEmpty(mBackgroundLoaderUrl))
      return;

    mBackgroundLoaderDrawable.load(mBackgroundLoaderUrl);
  }

  @Override
  protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // The loader covers the content area: a 200x200 view with 8 px padding on every side gives
    // 184x184.
    final int newWidth = w - (getPaddingLeft() + getPaddingRight());
    final int newHeight = h - (getPaddingTop() + getPaddingBottom());
    // Recreates the loader only when it is absent or its intrinsic size differs from the new
    // content size.
    if (mBackgroundLoaderDrawable == null ||
        mBackgroundLoaderDrawable.getIntrinsicWidth() != newWidth ||
        mBackgroundLoaderDrawable.getIntrinsicHeight() != newHeight)
      setBackgroundLoader(newWidth, newHeight);
  }

  private void setBackgroundLoader(int width, int height) {
    if (mBackgroundLoaderResId == 0 || width == 0 || height == 0)
      return;

    // The old loader is released before being replaced.
    if (mBackgroundLoaderDrawable != null)
      mBackgroundLoaderDrawable.release();
    mBackgroundLoaderDrawable = LoaderDrawable.createFromXml(getResources(),
        mBackgroundLoaderResId, new Point(width, height), 0);
    // Order matters: the new loader joins the background first, then receives the stored URL.
    invalidateBackgroundLoader();
    invalidateLoaderUrl();
  }

  @Override
  protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Square mode passes the width spec as the height spec, so height follows width's constraints.
    super.onMeasure(widthMeasureSpec, (mSquare) ? widthMeasureSpec : heightMeasureSpec);
  }

  @Override
  protected final void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
  }

  /**
   * Clearing the URL lets a later load of the same URL pass the equality check in load.
   */
  public final void cleanCache() {
    if (mBackgroundLoaderDrawable == null)
      return;

    mBackgroundLoaderDrawable.release();
    mBackgroundLoaderUrl = null;
  }

  @Override
  public final boolean hasOverlappingRendering() {
    // Returning false lets the framework apply view alpha directly, without an extra offscreen
    // buffer.
    return false;
  }

  private static final class LayerBackground extends LayerDrawable {

    private final Drawable[] mDrawables;

    public LayerBackground(@NonNull Drawable[] layers) {
      super(layers);
      mDrawables = layers;
    }

    /**
     * Takes the outline of the first LoaderDrawable layer, else the LayerDrawable default; below
     * API 21 the outline is left untouched.
     */
    @Override
    public final void getOutline(@NonNull Outline outline) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        return;

      // Use the outline of the loader layer when present
      for (Drawable drawable : mDrawables) {
        if (drawable instanceof LoaderDrawable) {
          drawable.getOutline(outline);
          return;
        }
      }

      super.getOutline(outline);
    }
  }
}
