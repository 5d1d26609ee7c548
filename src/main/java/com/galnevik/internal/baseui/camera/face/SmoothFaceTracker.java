/*
 * Receives face detections from the detector and forwards each one to a FaceTrackerAnimator as a
 * box scaled to the container. start records the preview size, the container size and the facing
 * mode, and updates are ignored until it has run and after stop. The animator is created on the
 * first update, with the external Callback as the object it animates. mFaceHidden makes onMissing
 * hide the face at most once for each run of updates.
 */
package com.galnevik.internal.baseui.camera.face;

import android.graphics.Matrix;
import android.graphics.Point;
import android.support.annotation.NonNull;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class SmoothFaceTracker extends Tracker<Face> {
  private static final int ON_UPDATE = 0;

  private final Callback mExternalCallback;
  /**
   * Volatile, and written last in start, so the detector thread that sees it true also sees the
   * sizes and facing flag written before it.
   */
  private volatile boolean mIsStarted = false;
  private Point mPreviewSize = null;
  private Point mContainerSize = null;
  private boolean mFrontFacing = false;
  private FaceTrackerAnimator mFaceTrackerAnimator = null;
  /**
   * Starts true and becomes false only after the animator has been created, so onMissing never
   * calls hide on a null animator.
   */
  private boolean mFaceHidden = true;
  private final float[] mValues = new float[4];
  private final Matrix mTransformMatrix = new Matrix();

  public SmoothFaceTracker(@NonNull final Callback callback) {
    mExternalCallback = callback;
  }

  public final void start(@NonNull final Point previewSize, final int containerWidth, final int containerHeight, final boolean frontFacing) {
    // Repeated calls while started are ignored; the first call's sizes and facing mode stay in
    // force until stop.
    if (mIsStarted) {
      return;
    }
    mPreviewSize = previewSize;
    mContainerSize = new Point(containerWidth, containerHeight);
    mFrontFacing = frontFacing;
    mIsStarted = true;
  }

  public final void stop() {
    if (!mIsStarted) {
      return;
    }
    mIsStarted = false;
  }

  /* FaceDetector code */

  @Override
  public final void onUpdate(final Detector.Detections<Face> detections, final Face face) {
    super.onUpdate(detections, face);

    if (!mIsStarted) {
      return;
    }

    if (mFaceTrackerAnimator == null) {
      mFaceTrackerAnimator = new FaceTrackerAnimator(mExternalCallback);
    }
    mFaceHidden = false;

    mTransformMatrix.reset();
    // Scales from preview to container, e.g. a 640-wide preview in a 1280-wide container gives an
    // x scale of 2.
    mTransformMatrix.setScale((float) mContainerSize.x / mPreviewSize.x,
                              (float) mContainerSize.y / mPreviewSize.y,
                              0.F, 0.F);

    mValues[0] = face.getPosition().x;
    mValues[1] = face.getPosition().y;
    mValues[2] = mValues[0] + face.getWidth();
    mValues[3] = mValues[1] + face.getHeight();

    mTransformMatrix.mapPoints(mValues);

    if (mFrontFacing) {
      // Mirrored edges swap roles, e.g. container width 100 and edges 10 and 40 give left 60 and
      // right 90.
      mFaceTrackerAnimator.morphTo(mContainerSize.x - mValues[2], mValues[1], mContainerSize.x - mValues[0], mValues[3], face.getEulerZ(), face.getEulerY());
    } else {
      mFaceTrackerAnimator.morphTo(mValues[0], mValues[1], mValues[2], mValues[3], face.getEulerZ(), face.getEulerY());
    }
  }

  @Override
  public final void onMissing(final Detector.Detections<Face> detections) {
    super.onMissing(detections);

    if (mFaceHidden) {
      return;
    }

    mFaceTrackerAnimator.hide();
    mFaceHidden = true;
  }

  @Keep
  @KeepPublicProtectedClassMembers
  public interface Callback {
    void setFace(FaceProperties properties);

    FaceProperties getFace();
  }
}
