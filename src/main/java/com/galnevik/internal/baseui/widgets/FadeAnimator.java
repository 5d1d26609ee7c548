/*
 * Fades a Drawable in by running an ObjectAnimator on this object's "alpha" property from 1 to 0,
 * which setAlpha inverts so the visible alpha climbs from 0 to 1. On API 21 and later the fade
 * goes through an AlphaMatrixFilter color filter that also moves the colors from partly
 * desaturated to full color. Below API 21 the Drawable's own setAlpha is used. onContentChanged
 * starts the fade when content arrives and resets to full alpha on null. When auto-invalidation is
 * on, each change calls invalidateSelf on the target.
 */
package com.galnevik.internal.baseui.widgets;

import android.animation.ObjectAnimator;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.Log;

import com.galnevik.internal.common.Reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class FadeAnimator {

  /**
   * The animator finds setAlpha(float) by the "alpha" property name, so renaming that method stops
   * the animation.
   */
  private final ObjectAnimator mObjectAnimator = ObjectAnimator.ofFloat(this, "alpha", 1, 0);

  private final boolean mAutoInvalidate;

  private final Drawable mTarget;
  private AlphaMatrixFilter mAlphaMatrixFilter;
  private Method mSetAlpha;
  private Method mSetColorFilterMethod;

  public FadeAnimator(@NonNull Drawable target, int duration, boolean autoInvalidateTarget) {
    mTarget = target;
    mObjectAnimator.setDuration(duration);
    mAutoInvalidate = autoInvalidateTarget;
    mObjectAnimator.setInterpolator(new FastOutSlowInInterpolator());
    // Null below API 21, which routes setAlpha to the Drawable's own alpha instead of a color
    // filter.
    mAlphaMatrixFilter = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? null : new AlphaMatrixFilter();

    // Installs the filter before the first frame; below API 21 this sets a null filter.
    updateColorFilter();
  }

  public FadeAnimator(@NonNull Drawable target, boolean longDuration) {
    mTarget = target;
    // Durations are 800 ms for long and 400 ms otherwise.
    mObjectAnimator.setDuration(longDuration ? 800 : 400);
    mAutoInvalidate = false;
    mObjectAnimator.setInterpolator(new FastOutSlowInInterpolator());
    mAlphaMatrixFilter = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? null : new AlphaMatrixFilter();

    updateColorFilter();
  }

  // Called by the ObjectAnimator through the "alpha" property
  @SuppressWarnings("unused")
  public final void setAlpha(float alpha) {
    // The animator runs 1 to 0, so inverting gives a rising visible alpha; an animated value of
    // 0.25 becomes 0.75.
    alpha = 1 - alpha;

    if (mAlphaMatrixFilter == null)
      setAlphaInternal(alpha);
    else {
      mAlphaMatrixFilter.setAlpha(alpha);
      // Setting the same filter object again pushes the edited matrix to the Drawable.
      updateColorFilter();
    }
  }

  public final boolean isAvailable() {
    return mAlphaMatrixFilter != null;
  }

  public final void setAlpha(int alpha) {
    // Maps 0..255 to 0..1 before the float path inverts it, so 0 ends up fully visible.
    setAlpha(alpha / 255f);
  }

  public final boolean onContentChanged(Object content, boolean animate) {
    if (content == null) {
      // Cancel first so a running fade cannot overwrite the reset.
      mObjectAnimator.cancel();
      // Int 0 becomes float 0, which inverts to visible alpha 1.
      setAlpha(0);
      return true;
    }

    // A fade already in progress is left running rather than restarted.
    if (animate && !mObjectAnimator.isStarted())
      mObjectAnimator.start();

    return true;
  }

  private void updateColorFilter() {
    mTarget.setColorFilter(mAlphaMatrixFilter);
    if (mAutoInvalidate)
      mTarget.invalidateSelf();
  }

  private void setAlphaInternal(float alpha) {
    // Scales 0..1 to 0..255; 0.5 rounds to 128.
    setAlphaInternal(Math.round(alpha * 255));
  }

  private void setAlphaInternal(int alpha) {
    mTarget.setAlpha(alpha);
    if (mAutoInvalidate)
      mTarget.invalidateSelf();
  }

  /**
   * A ColorMatrixColorFilter whose row-major 4x5 matrix is edited in place: the constructor takes
   * the superclass's backing array by reflection, and setAlpha rewrites its entries.
   */
  @Keep
  @KeepPublicProtectedClassMembers
  public static final class AlphaMatrixFilter extends ColorMatrixColorFilter {

    private static final String TAG = AlphaMatrixFilter.class.getSimpleName();
    private static final Method UPDATE_METHOD =
        Reflection.getMethodForClass(ColorMatrixColorFilter.class, "update");
    private static final Field MATRIX_FIELD =
        Reflection.getPrivateField(ColorMatrixColorFilter.class, "mMatrix");

    private float[] mMatrix;

    public AlphaMatrixFilter() {
      super(createEmpty());

      try {
        // Holds the superclass's own array so later writes change the filter; if access fails
        // mMatrix stays null and setAlpha does nothing.
        mMatrix = ((ColorMatrix) MATRIX_FIELD.get(this)).getArray();
      } catch (IllegalAccessException e) {
        Log.w(TAG, e);
      }
    }

    public final void setAlpha(float alpha) {
      if (mMatrix == null)
        return;

      // Index 18 scales alpha and rises three times as fast, capped at 1: alpha 0.5 gives min(1.5,
      // 2) / 2 = 0.75. Indices 4, 9 and 14 are the red, green and blue offsets.
      mMatrix[18] = Math.min(alpha * 3, 2) / 2;
      mMatrix[14] = mMatrix[9] = mMatrix[4] = 1 - alpha;

      // Desaturation amount, mixed with luminance weights
      final float inverse = 1 - Math.max(0.2f, alpha);
      mMatrix[0] = 0.213f * inverse + alpha;
      mMatrix[1] = 0.715f * inverse;
      mMatrix[2] = 0.072f * inverse;
      mMatrix[5] = 0.213f * inverse;
      mMatrix[6] = 0.715f * inverse + alpha;
      mMatrix[7] = 0.072f * inverse;
      mMatrix[10] = 0.213f * inverse;
      mMatrix[11] = 0.715f * inverse;
      mMatrix[12] = 0.072f * inverse + alpha;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        Reflection.update(this);
      }
    }

    private static float[] createEmpty() {
      // Starts as the identity color matrix, with diagonal entries 0, 6, 12 and 18 set to 1 and
      // every offset 0.
      final float[] matrix = new float[20];
      Arrays.fill(matrix, 0);

      matrix[18] = 1;//a
      matrix[12] = 1;//b
      matrix[6] = 1;//g
      matrix[0] = 1;//r

      return matrix;
    }
  }
}
