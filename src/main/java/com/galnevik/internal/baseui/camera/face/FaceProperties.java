/*
 * Holds one face's bounding box (left, top, right, bottom) and two Euler angles as plain floats.
 * Instances can come from an optional shared pool: enablePool creates it once, obtain takes an
 * instance from it or allocates one when there is no pool or it yields nothing, and recycle zeroes
 * the values and hands the instance back. The nested evaluator interpolates every field linearly
 * so an animator can move a face rectangle smoothly from one detection to the next.
 */
package com.galnevik.internal.baseui.camera.face;

import android.animation.TypeEvaluator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.galnevik.internal.common.SimpleSyncPool;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

@Keep
@KeepClassMembers
public final class FaceProperties {
  private static final String TAG = "FaceProperties";
  private static final int FLAG_IN_USE      = 1;
  private static final int ALLOCATION_SIZE  = 36;

  /**
   * Stays null until enablePool runs; obtain and recycle check it first, so pooling is opt-in and
   * both work without it.
   */
  private static SimpleSyncPool<FaceProperties> sPool = null;

  private int mFlags = 0;
  private float mLeft   = 0.F;
  private float mTop    = 0.F;
  private float mRight  = 0.F;
  private float mBottom = 0.F;
  private float mEulerZ = 0.F;
  private float mEulerY = 0.F;

  public FaceProperties() {
  }

  FaceProperties(final float left, final float top, final float right, final float bottom, final float eulerZ, final float eulerY) {
    set(left, top, right, bottom, eulerZ, eulerY);
  }

  /**
   * A null argument leaves every value unchanged. Only the six geometry values are copied; mFlags
   * is not.
   */
  public void set(@Nullable final FaceProperties properties) {
    if (properties == null) {
      return;
    }
    mLeft = properties.mLeft;
    mTop = properties.mTop;
    mRight = properties.mRight;
    mBottom = properties.mBottom;
    mEulerZ = properties.mEulerZ;
    mEulerY = properties.mEulerY;
  }

  /**
   * Only the four edges are checked, so a box at the origin with zero size counts as empty
   * whatever its angles; a recycled instance always reads as empty.
   */
  public boolean isEmpty() {
    return getLeft() == 0.F &&
           getTop() == 0.F &&
           getRight() == 0.F &&
           getBottom() == 0.F;
  }

  void set(final float left, final float top, final float right, final float bottom, final float eulerZ, final float eulerY) {
    mLeft = left;
    mTop = top;
    mRight = right;
    mBottom = bottom;
    mEulerZ = eulerZ;
    mEulerY = eulerY;
  }

  public final float getLeft() {
    return mLeft;
  }

  public final float getTop() {
    return mTop;
  }

  public final float getRight() {
    return mRight;
  }

  public final float getBottom() {
    return mBottom;
  }

  public final float getEulerZ() {
    return mEulerZ;
  }

  public final float getEulerY() {
    return mEulerY;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (!(o instanceof FaceProperties)) return false;

    final FaceProperties that = (FaceProperties) o;

    // Float.compare makes NaN equal to NaN and treats 0.0 and -0.0 as different, unlike ==.
    return Float.compare(that.mLeft, mLeft) == 0 &&
           Float.compare(that.mTop, mTop) == 0 &&
           Float.compare(that.mRight, mRight) == 0 &&
           Float.compare(that.mBottom, mBottom)  == 0 &&
           Float.compare(that.mEulerZ, mEulerZ) == 0 &&
           Float.compare(that.mEulerY, mEulerY) == 0;

  }

  /**
   * Object Pooling
   */

  public static void enablePool(@NonNull final Context context, final int poolSize) {
    // A second call throws instead of replacing the pool, so objects already handed out never
    // belong to a pool that has gone.
    if (sPool != null) {
      throw new IllegalStateException("The Pool already using!");
    }
    sPool = new SimpleSyncPool<>(context, poolSize, ALLOCATION_SIZE);
    Log.d(TAG, "enablePool: " + poolSize + ' ' + ALLOCATION_SIZE);
  }

  public static FaceProperties obtain(final float left, final float top, final float right, final float bottom, final float eulerZ, final float eulerY) {
    FaceProperties faceProperties = null;

    if (sPool != null) {
      faceProperties = sPool.acquire();
    }

    // Covers both the disabled pool and an acquire that returns null.
    if (faceProperties == null) {
      faceProperties = new FaceProperties();
    }

    faceProperties.mLeft = left;
    faceProperties.mTop = top;
    faceProperties.mRight = right;
    faceProperties.mBottom = bottom;
    faceProperties.mEulerZ = eulerZ;
    faceProperties.mEulerY = eulerY;

    return faceProperties;
  }

  /**
   * Values are cleared even when there is no pool. The result is false when pooling is off or the
   * pool's release call returns false.
   */
  public final boolean recycle() {
    mLeft = 0.F;
    mTop = 0.F;
    mRight = 0.F;
    mBottom = 0.F;
    mEulerZ = 0.F;
    mEulerY = 0.F;

    return (sPool != null) && sPool.release(this);
  }

  public static final class FaceEvaluator implements TypeEvaluator<FaceProperties> {

    /**
     * When set, evaluate writes each frame into this one instance and returns it, so callers must
     * not hold on to the result between frames.
     */
    private FaceProperties mFaceProperties = null;

    public FaceEvaluator() {
    }

    public FaceEvaluator(@NonNull final FaceProperties faceProperties) {
        mFaceProperties = faceProperties;
    }

    @Override
    public final FaceProperties evaluate(final float fraction, final FaceProperties startValue, final FaceProperties endValue) {

      final float left   = evaluateValue(fraction, startValue.mLeft, endValue.mLeft);
      final float top    = evaluateValue(fraction, startValue.mTop, endValue.mTop);
      final float right  = evaluateValue(fraction, startValue.mRight, endValue.mRight);
      final float bottom = evaluateValue(fraction, startValue.mBottom, endValue.mBottom);
      final float eulerZ = evaluateValue(fraction, startValue.mEulerZ, endValue.mEulerZ);
      final float eulerY = evaluateValue(fraction, startValue.mEulerY, endValue.mEulerY);

      // Without a shared instance, every frame allocates a new object.
      if (mFaceProperties == null) {
        return new FaceProperties(left, top, right, bottom, eulerZ, eulerY);
      }
      mFaceProperties.set(left, top, right, bottom, eulerZ, eulerY);
      return mFaceProperties;
    }

    private float evaluateValue(final float fraction, final float from, final float to) {
      // Plain linear interpolation, e.g. from 10 to 30 at fraction 0.25 gives 10 + 20 × 0.25 = 15.
      return from + ((to - from) * fraction);
    }
  }

}
