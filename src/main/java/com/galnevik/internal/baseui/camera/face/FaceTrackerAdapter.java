/*
 * Turns Mobile Vision face callbacks into messages for a UI handler. The detector thread calls
 * onUpdate with frame coordinates; the box is scaled to the view's size, mirrored in front-facing
 * mode, packed into a FaceProperties and posted as ON_UPDATE. onMissing posts ON_MISSING with no
 * payload. The view and handler are held weakly, so once either has been collected the callbacks
 * do nothing. createProcessor is the only way to build an instance and wires it to the detector
 * behind a largest-face processor.
 */
package com.galnevik.internal.baseui.camera.face;

import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.LargestFaceFocusingProcessor;

import java.lang.ref.WeakReference;

public final class FaceTrackerAdapter extends Tracker<Face> {
  private static final String TAG = "FaceTrackerAdapter";
  public static final int ON_UPDATE = 0;
  public static final int ON_MISSING = 1;

  private final WeakReference<IFaceView> mFaceView;
  private final WeakReference<Handler>   mHandler;
  private final boolean mFrontFacingMode;
  /**
   * Scratch buffer and matrix reused on every update instead of being allocated per frame; they
   * hold two corner points as x,y pairs.
   */
  private final float[] mValues = new float[4];
  private final Matrix mTransformMatrix = new Matrix();

  private FaceTrackerAdapter(@NonNull final IFaceView faceView, final boolean frontFacingMode, @Nullable final Handler uiHandler) {
    mFaceView = new WeakReference<>(faceView);
    mFrontFacingMode = frontFacingMode;
    mHandler = new WeakReference<>(uiHandler);
  }

  @AnyThread
  @Nullable
  public final IFaceView getFaceView() {
    return mFaceView.get();
  }

  @AnyThread
  @Nullable
  public final Handler getHandler() {
    return mHandler.get();
  }

  /* FaceDetector code */

  @Override
  public final void onUpdate(final Detector.Detections<Face> detections, final Face face) {
    super.onUpdate(detections, face);

    final Handler uiHandler = getHandler();
    final IFaceView faceView = getFaceView();
    // Either reference may have been collected; the update is dropped rather than posted.
    if (uiHandler == null || faceView == null) {
      return;
    }

    final Frame.Metadata metadata = detections.getFrameMetadata();

    mTransformMatrix.reset();
    // Scales frame pixels to view pixels around the origin, e.g. a 540-wide frame shown in a
    // 1080-wide view gives an x scale of 2.
    mTransformMatrix.setScale((float) faceView.getWidth() / metadata.getWidth(),
                              (float) faceView.getHeight() / metadata.getHeight(),
                              0.F, 0.F);

    mValues[0] = face.getPosition().x;
    mValues[1] = face.getPosition().y;
    mValues[2] = mValues[0] + face.getWidth();
    mValues[3] = mValues[1] + face.getHeight();

    // Both corners are mapped in place: top-left at indices 0 and 1, bottom-right at 2 and 3.
    mTransformMatrix.mapPoints(mValues);

    if (mFrontFacingMode) {
      // mirror horizontally, then swap left and right
      mValues[0] = faceView.getWidth() - mValues[0];
      mValues[2] = faceView.getWidth() - mValues[2];
      // The swap needs no temporary: with view width 100 and mapped edges 10 and 40, mirroring
      // gives 90 and 60, the sum 150 is kept in index 0, then index 2 becomes 150 − 60 = 90 and
      // index 0 becomes 150 − 90 = 60, so left < right again.
      mValues[0] = mValues[0] + mValues[2];

      mValues[2] = mValues[0] - mValues[2];
      mValues[0] = mValues[0] - mValues[2];
    }

    // The payload comes from FaceProperties.obtain, so it is a pooled instance whenever the pool
    // is enabled.
    Message.obtain(uiHandler, ON_UPDATE, FaceProperties.obtain(mValues[0],
                                                               mValues[1],
                                                               mValues[2],
                                                               mValues[3],
                                                               face.getEulerZ(),
                                                               face.getEulerY())).sendToTarget();
  }

  @Override
  public final void onMissing(final Detector.Detections<Face> detections) {
    super.onMissing(detections);

    final Handler uiHandler = getHandler();
    if (uiHandler == null) {
      return;
    }

    // Needs only the handler, so it is sent even if the view has already been collected.
    Message.obtain(uiHandler, ON_MISSING).sendToTarget();
  }

  /**
   * Creates FaceTracker setup without a handler
   *
   * @param detector    Source FaceDetector
   * @param listener    Callback listener for drawing a face
   * @param frontFacing Use camera in origin mode or front facing mode
   */
  static void createProcessor(@NonNull final Detector<Face> detector, @NonNull final IFaceView listener, final boolean frontFacing) {
    createProcessor(detector, listener, frontFacing, null);
  }

  /**
   * Creates FaceTracker setup which more configurable
   *
   * @param detector    Source FaceDetector
   * @param listener    Callback listener for drawing a face
   * @param frontFacing Use camera in origin mode or front facing mode
   * @param uiHandler   Handler that receives the face updates, may be null to send none
   */
  public static void createProcessor(@NonNull final Detector<Face> detector, @NonNull final IFaceView listener, final boolean frontFacing, @Nullable final Handler uiHandler) {
    // The largest-face processor passes the tracker only the largest face it is focused on, and
    // setProcessor makes this the detector's output path.
    final Detector.Processor<Face> processor = new LargestFaceFocusingProcessor.Builder(detector, new FaceTrackerAdapter(listener, frontFacing, uiHandler)).build();
    detector.setProcessor(processor);
  }

  /**
   * Callback for rendering
   */
  public interface IFaceView {

    @UiThread
    void setFaceProperties(@Nullable FaceProperties faceProperties);

    @AnyThread
    FaceProperties getFaceProperties();

    @AnyThread
    int getWidth();

    @AnyThread
    int getHeight();

  }

}
