/*
 * Shows a camera preview on a SurfaceView and tracks a face in it, animating a face box that
 * listeners can follow. The constructor builds a Play Services face detector when one is
 * available. It hands that detector, the SmoothFaceTracker and this view to a CameraController,
 * and most public methods just delegate to the controller. When the controller calls
 * onFacingFrontSetup (mCallback is registered as its start/stop listener), the detector is wired
 * to FaceTrackerAdapter with mHandler. Callback turns messages on that handler into a 250 ms morph
 * through mAnimator, or into a reset to null. Each animation frame lands in setFaceProperties,
 * which stores the box, notifies mOnFaceChangedListener and, with DEBUG, moves the debug drawable.
 */
package com.galnevik.internal.baseui.widgets;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.galnevik.internal.baseui.R;
import com.galnevik.internal.baseui.camera.CameraController;
import com.galnevik.internal.baseui.camera.face.FaceProperties;
import com.galnevik.internal.baseui.camera.face.FaceTrackerAdapter;
import com.galnevik.internal.baseui.camera.face.SmoothFaceTracker;

import java.lang.ref.WeakReference;
import java.util.Locale;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;
import proguard.annotation.KeepPublicClassMembers;

@KeepClassMembers
@Keep
public final class CameraHolder extends SurfaceView implements FaceTrackerAdapter.IFaceView {
    private static final String TAG = "CameraPreview";

    /**
     * When true, setFaceProperties moves mDebugFaceDrawable onto the current face box and
     * invalidates the view.
     */
    public static boolean DEBUG;

    /**
     * Passed to setMinFaceSize, which the Vision API reads as a fraction of the image width, so
     * faces narrower than a tenth of the frame are not reported.
     */
    private static final float FACE_DETECTOR_MIN_FACE_SIZE = 0.10f;
    /**
     * Tracking keeps face identities across frames, and prominent-face-only is off, so the
     * detector reports all faces rather than only the largest. No landmarks or classifications are
     * computed, only face bounds.
     */
    private static final boolean FACE_DETECTOR_TRACKING_ENABLED = true;
    private static final int FACE_DETECTOR_MODE = FaceDetector.ACCURATE_MODE;
    private static final boolean FACE_DETECTOR_PROMINENT_FACE_ONLY = false;
    private static final int FACE_DETECTOR_CLASSIFICATION_TYPE = FaceDetector.NO_CLASSIFICATIONS;
    private static final int FACE_DETECTOR_LANDMARK_TYPE = FaceDetector.NO_LANDMARKS;

    /**
     * One callback is shared by the tracker, the handler and the controller. It holds this view
     * only through a weak reference, so those holders do not keep the view reachable.
     */
    private final Callback mCallback = new Callback(this);
    /**
     * Field initializers run in declaration order, so mCallback is already set when the tracker
     * and mHandler are built from it.
     */
    private final SmoothFaceTracker mSmoothFaceTracker = new SmoothFaceTracker(mCallback);
    private CameraController mCameraController;

    /**
     * The no-argument Handler binds to the Looper of the thread constructing this view, so face
     * messages are handled on that thread.
     */
    private final Handler mHandler = new Handler(mCallback);
    /**
     * Stays null when Google Play Services is unavailable or in edit mode; onFacingFrontSetup then
     * skips face processing.
     */
    private Detector<Face> mDetector = null;
    /**
     * Reused output object for getPreviewSize; every caller receives this same instance.
     */
    private final Point mPreviewSize = new Point();

    /**
     * Current face box, possibly mid-animation. It is null after a face-hidden message and is the
     * start value for the next morph.
     */
    private FaceProperties mFaceProperties = new FaceProperties();
    public OnFaceChangedListener mOnFaceChangedListener = null;

    /**
     * Built once in init; each morphTo call reuses it with new start and end values.
     */
    private ObjectAnimator mAnimator = null;

    private Drawable mDebugFaceDrawable;

    public CameraHolder(Context context) {
        this(context, null);
    }

    public CameraHolder(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.cameraPreviewStyle);
    }

    public CameraHolder(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // In the layout editor no detector, controller, drawable or animator is created, so those
        // fields stay null. Only layout and setFaceProperties check edit mode again.
        if (isInEditMode()) {
            return;
        }

        Detector<Face> detector = null;

        // Detection needs Play Services; without them the detector stays null and the preview runs
        // without face tracking.
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        final boolean isGoogleServicesAvailable = googleApiAvailability.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        if (isGoogleServicesAvailable) {
            detector = new FaceDetector.Builder(context)
                    .setLandmarkType(FACE_DETECTOR_LANDMARK_TYPE)
                    .setClassificationType(FACE_DETECTOR_CLASSIFICATION_TYPE)
                    .setMode(FACE_DETECTOR_MODE)
                    .setMinFaceSize(FACE_DETECTOR_MIN_FACE_SIZE)
                    .setProminentFaceOnly(FACE_DETECTOR_PROMINENT_FACE_ONLY)
                    .setTrackingEnabled(FACE_DETECTOR_TRACKING_ENABLED)
                    .build();
        }
        mDetector = detector;

        // The controller receives this view, the tracker and the possibly null detector.
        // Registering mCallback is what lets the controller reach onFacingFrontSetup.
        mCameraController = new CameraController(context, attrs, defStyleAttr, R.style.Widget_CameraPreview, this, mSmoothFaceTracker, mDetector);
        mCameraController.setOnStartStopListener(mCallback);

        mDebugFaceDrawable = ContextCompat.getDrawable(context, R.drawable.ic_android_black_24dp);

        // SurfaceView skips drawing by default; clearing the flag lets the invalidate() in DEBUG
        // mode redraw this view.
        setWillNotDraw(false);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Same setup as the three-argument constructor. defStyleRes reaches only the superclass, while
     * the controller still gets R.style.Widget_CameraPreview.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CameraHolder(final Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        if (isInEditMode()) {
            return;
        }

        Detector<Face> detector = null;

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        final boolean isGoogleServicesAvailable = googleApiAvailability.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        if (isGoogleServicesAvailable) {
            detector = new FaceDetector.Builder(context)
                    .setLandmarkType(FACE_DETECTOR_LANDMARK_TYPE)
                    .setClassificationType(FACE_DETECTOR_CLASSIFICATION_TYPE)
                    .setMode(FACE_DETECTOR_MODE)
                    .setMinFaceSize(FACE_DETECTOR_MIN_FACE_SIZE)
                    .setProminentFaceOnly(FACE_DETECTOR_PROMINENT_FACE_ONLY)
                    .setTrackingEnabled(FACE_DETECTOR_TRACKING_ENABLED)
                    .build();
        }
        mDetector = detector;

        mCameraController = new CameraController(context, attrs, defStyleAttr, R.style.Widget_CameraPreview, this, mSmoothFaceTracker, mDetector);
        mCameraController.setOnStartStopListener(mCallback);

        mDebugFaceDrawable = ContextCompat.getDrawable(context, R.drawable.ic_android_black_24dp);

        setWillNotDraw(false);
        init(context, attrs, defStyleAttr);
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
    }

    @Override
    public final void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Returns the controller's Rect directly. Needs the controller, so it is unavailable in edit
     * mode.
     */
    public final Rect getOriginBounds() {
        return mCameraController.getBounds();
    }

    private void init(final Context context, AttributeSet attrs, int defStyleAttr) {
        if (isInEditMode()) {
            return;
        }

        // The property name FaceProperties makes ObjectAnimator call setFaceProperties on every
        // frame with values produced by FaceEvaluator. The two empty FaceProperties are
        // placeholders that morphTo replaces before each start.
        ObjectAnimator animator = ObjectAnimator.ofObject(CameraHolder.this,
                "FaceProperties",
                new FaceProperties.FaceEvaluator(new FaceProperties()),
                new FaceProperties(),
                new FaceProperties());

        animator.setInterpolator(new LinearInterpolator());
        // Each face change morphs over 250 ms at constant speed.
        animator.setDuration(250);
        mAnimator = animator;
    }

    public static boolean isCameraAllowed() {
        return CameraController.isCameraAllowed();
    }

    public void setCameraAllowed() {
        mCameraController.setCameraAllowed();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    @SuppressWarnings("SuspiciousNameCombination")
    public final void layout(int l, int t, int r, int b) {
        if (isInEditMode()) {
            super.layout(l, t, r, b);
            return;
        }

        // The controller may return other bounds, which are applied in place of the parent's
        // rectangle; null keeps the parent's rectangle.
        Rect bounds = mCameraController.layout(l, t, r, b);
        if (bounds != null) {
            super.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
        } else {
            super.layout(l, t, r, b);
        }
    }

    public final void release() {
        mCameraController.release();
    }

    public final void toggleCamera() {
        mCameraController.toggleCamera();
    }

    public final void captureCamera() {
        mCameraController.captureCamera();
    }

    public final void startPreview() {
        mCameraController.startPreview();
    }

    public final int getFrameRotation() {
        return mCameraController.getFrameRotation();
    }

    public final void setOnPictureTakeListener(CameraController.OnPictureTakeListener onPictureTakeListener) {
        this.mCameraController.setOnPictureTakeListener(onPictureTakeListener);
    }

    /**
     * Refills and returns the shared mPreviewSize, so a caller that keeps the Point sees it change
     * on the next call.
     */
    public final Point getPreviewSize() {
        mCameraController.getPreviewSize(mPreviewSize);

        return mPreviewSize;
    }

    /**
     * Routes controller, tracker and handler callbacks back to the view. Each callback first
     * resolves the weak reference and does nothing once the view has been collected.
     */
    private final static class Callback implements CameraController.FrontFacingListener, SmoothFaceTracker.Callback, Handler.Callback {
        private final WeakReference<CameraHolder> mCameraPreview;

        Callback(CameraHolder cameraPreview) {
            mCameraPreview = new WeakReference<>(cameraPreview);
        }

        @Override
        public void setFace(FaceProperties activeFace) {
            final CameraHolder cameraPreview = mCameraPreview.get();
            if (cameraPreview == null) {
                return;
            }

            // Only logs the face box, with each edge truncated to int; the view is not updated
            // from here.
            Log.d(TAG, String.format(Locale.US, "setFace: %d %d %d %d", (int) activeFace.getLeft(), (int) activeFace.getTop(), (int) activeFace.getRight(), (int) activeFace.getBottom()));
        }

        @Override
        public FaceProperties getFace() {
            Log.d(TAG, "setFace: null");

            return null;
        }

        @Override
        public final void onFacingFrontSetup(boolean frontFacing) {
            final CameraHolder cameraPreview = mCameraPreview.get();
            if (cameraPreview == null) {
                return;
            }
            cameraPreview.onFacingFrontSetup(frontFacing);
        }

        @Override
        public boolean handleMessage(Message msg) {
            final CameraHolder cameraPreview = mCameraPreview.get();
            if (cameraPreview == null) {
                // Returning true consumes messages that arrive after the view is gone, instead of
                // passing them on.
                return true;
            }

            switch (msg.what) {
                case 0: // face properties changed
                    // The copy is needed because the message's object is recycled right after,
                    // while the animator keeps dstProperties as its end value.
                    FaceProperties srcProperties = (FaceProperties) msg.obj;
                    FaceProperties dstProperties = new FaceProperties();
                    dstProperties.set(srcProperties);
                    srcProperties.recycle();

                    cameraPreview.morphTo(dstProperties);

                    return true;
                case 1: // face hidden
                    cameraPreview.setFaceProperties(null);

                    return true;
            }

            // Any other what code is reported as unhandled.
            return false;
        }
    }

    /**
     * Without a detector (no Play Services, or edit mode) no processor is created. Otherwise the
     * adapter gets this view, the facing flag and mHandler, whose messages handleMessage turns
     * into morphs or hides.
     */
    private void onFacingFrontSetup(boolean frontFacing) {
        if (mDetector == null) {
            return;
        }

        FaceTrackerAdapter.createProcessor(mDetector, this, frontFacing, mHandler);
    }

    @Override
    public final void setFaceProperties(@Nullable FaceProperties properties) {
        if (isInEditMode()) {
            return;
        }

        // Called by mAnimator on every frame and with null when a face is hidden. Storing null
        // makes the next morph start from an empty box.
        this.mFaceProperties = properties;

        OnFaceChangedListener l = mOnFaceChangedListener;
        if (l != null) {
            // The listener receives the stored face, which may be null, together with the shared
            // preview Point and the controller's current scale.
            l.onChanged(mFaceProperties, getPreviewSize(), getPreviewScale());
        }

        if (DEBUG) {
            // A null or empty face leaves mDebugFaceDrawable at its last bounds.
            if (mFaceProperties != null && !mFaceProperties.isEmpty()) {
                mDebugFaceDrawable.setBounds(
                        (int) mFaceProperties.getLeft(),
                        (int) mFaceProperties.getTop(),
                        (int) mFaceProperties.getRight(),
                        (int) mFaceProperties.getBottom()
                );
            }
            invalidate();
        }
    }

    @Override
    public final FaceProperties getFaceProperties() {
        return mFaceProperties;
    }

    /**
     * Delegates to the controller; the value is passed to the listener alongside the preview size.
     */
    public final PointF getPreviewScale() {
        return mCameraController.getPreviewScale();
    }

    /**
     * Called on each face change, which includes every animation frame and a null face when the
     * face is hidden.
     */
    @Keep
    @KeepPublicClassMembers
    @SuppressWarnings("unused")
    public interface OnFaceChangedListener {
        void onChanged(FaceProperties activeFace, Point previewSize, PointF previewScale);
    }

    /**
     * Animates from the current box to properties; after a hide (null) the morph starts from a
     * fresh empty FaceProperties. A change that arrives mid-animation starts from wherever the
     * last frame left mFaceProperties.
     */
    private void morphTo(FaceProperties properties) {
        mAnimator.setObjectValues(mFaceProperties != null ? mFaceProperties : new FaceProperties(), properties);
        mAnimator.start();
    }
}
