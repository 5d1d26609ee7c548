/*
 * Wraps an ObjectAnimator that moves the target's "Face" property from one FaceProperties to
 * another over 250 ms. Requests reach a Handler on the main looper through a Callback that keeps
 * only a weak reference back to the animator; a start message makes it start the animator. morphTo
 * only logs its arguments, and hide posts a hide message that the callback leaves unhandled,
 * returning false.
 */
package com.galnevik.internal.baseui.camera.face;

import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.util.Log;

import com.galnevik.internal.common.Reflection;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * This animator animates detected face (smooth transition between oldRect and new rect)
 */
final class FaceTrackerAnimator {

  private static final String TAG = "FaceTrackerAnimator";
  private static final String PROPERTY_NAME = "Face";
  private static final int WHAT_START_ANIMATION = 0;
  private static final int WHAT_HIDE_REQUEST = 1;

  /**
   * Built before mHandler, which is declared after it and takes it as its callback.
   */
  private final Callback mCallback = new Callback(this);
  private final ObjectAnimator mAnimator;
  private final FaceProperties mCurrent = new FaceProperties();
  private final FaceProperties mNext = new FaceProperties();
  private final Handler mHandler = new Handler(Looper.getMainLooper(), mCallback);
  private final Method mGetter;
  private final Method mSetter;

  /**
   * @param target - Object to animate
   */

  FaceTrackerAnimator(@NonNull final Object target) {
    // ObjectAnimator finds setFace and getFace on the target from the property name "Face". The
    // evaluator is given one shared FaceProperties, so every frame reuses that instance while
    // animating from mCurrent to mNext.
    mAnimator = ObjectAnimator.ofObject(target, PROPERTY_NAME, new FaceProperties.FaceEvaluator(new FaceProperties()), mCurrent, mNext);
    mAnimator.setInterpolator(new LinearOutSlowInInterpolator());
    mAnimator.setDuration(250L);
    mGetter = Reflection.getMethodForClass(SmoothFaceTracker.Callback.class, "getFace");
    mSetter = Reflection.getMethodForClass(SmoothFaceTracker.Callback.class, "setFace");
  }

  void morphTo(final float left, final float top, final float right, final float bottom, final float eulerZ, final float eulerY) {
    Log.d(TAG, "morphTo() called with: left = [" + left + "], top = [" + top + "], right = [" + right + "], bottom = [" + bottom + "], eulerZ = [" + eulerZ + "], eulerY = [" + eulerY + "]");
  }

  void hide() {
    Message.obtain(mHandler, WHAT_HIDE_REQUEST).sendToTarget();
  }


  private static final class Callback implements Handler.Callback {
    private final WeakReference<FaceTrackerAnimator> mAnimator;

    Callback(final FaceTrackerAnimator instance) {
      mAnimator = new WeakReference<>(instance);
    }

    @Override
    public final boolean handleMessage(final Message msg) {
      final FaceTrackerAnimator animator = mAnimator.get();
      // When the animator has been collected the message is still consumed, so nothing else
      // handles it.
      if (animator == null) {
        return true;
      }
      switch (msg.what) {
        case WHAT_START_ANIMATION:
          animator.mAnimator.start();
          return true;
      }
      return false;
    }
  }

}
