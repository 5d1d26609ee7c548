/*
 * Drives a live camera preview inside a SurfaceView or TextureView host. A loader keyed by the
 * host view's id produces a CameraSource once a process-wide flag allows the camera. A single
 * Callback object routes loader results, surface lifecycle events and camera requests back into
 * the controller. Surface state and the loaded source are tracked separately, and whenever either
 * changes, invalidateCameraSurface attaches or detaches the preview display and gates capture. The
 * host's layout pass calls layout, which records bounds, has the source pick a preview size, and
 * returns a rectangle that covers those bounds at the camera's aspect ratio.
 */
package com.galnevik.internal.baseui.camera;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.galnevik.internal.baseui.R;
import com.galnevik.internal.common.Objects;
import com.galnevik.internal.common.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Camera live preview controller for a {@link android.view.SurfaceView} or
 * {@link android.view.TextureView} host view.
 * <p>
 * The camera source ({@link CameraSource}) is loaded through an asynchronous loader
 * ({@link CameraSource.CameraLoader}), bound to the host view's surface, and laid out by
 * {@link #layout(int, int, int, int)} so that it fills the host bounds while keeping its aspect ratio.
 * Call {@link CameraController#release()} when the host view is destroyed.
 * <p>
 * XML layout attributes used:
 * <ul>
 * <li><code>app:onPictureTaken</code>: (Optional) Method on the host context with the signature
 * <code>(boolean, View)</code>, used as the {@link OnPictureTakeListener}.
 * </ul>
 * The camera is opened only after {@link #setCameraAllowed()} has been called, which should be done
 * once the <code>android.permission.CAMERA</code> permission is granted.
 */
@Keep
@KeepPublicClassMembers
public final class CameraController {

    private static final String TAG = "CameraController";

    /**
     * Set either by code or from the app:onPictureTaken attribute as a
     * DeclaredOnPictureTakeListener; it is called for each picture result, before the surface is
     * re-attached on the UI thread.
     */
    @Keep
    @KeepPublicProtectedClassMembers
    public interface OnPictureTakeListener {
        /**
         * Called when the camera source reports a taken picture.
         *
         * @param success Result flag reported by the camera source.
         * @param view    Host view (either SurfaceView or TextureView)
         */
        void onTakePicture(boolean success, View view);
    }

    /**
     * Notified each time the camera source asks for the vision detector, with the facing of the
     * camera being set up; it is registered through setOnStartStopListener.
     */
    @Keep
    @KeepPublicProtectedClassMembers
    public interface FrontFacingListener {
        void onFacingFrontSetup(boolean isFacingFront);
    }

    /**
     * One object implements every listener so a single instance can be registered with the surface
     * holder, the texture view, the loader manager and the camera source. It holds the controller
     * only weakly, so these registrations do not keep the controller reachable, and after
     * collection each method does nothing or returns null or false.
     */
    private static final class Callback implements SurfaceHolder.Callback, TextureView.SurfaceTextureListener, LoaderManager.LoaderCallbacks<CameraSource>, CameraSource.CameraCallbacks, Runnable {
        private final WeakReference<CameraController> mCameraPreview;

        Callback(CameraController cameraPreview) {
            mCameraPreview = new WeakReference<>(cameraPreview);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            CameraController cameraPreview = mCameraPreview.get();
            // Callbacks for any holder other than the one captured in the constructor are ignored.
            if (cameraPreview == null || holder != cameraPreview.mSurfaceHolder) {
                return;
            }
            cameraPreview.setSurfaceCreated(true);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            CameraController cameraPreview = mCameraPreview.get();
            if (cameraPreview == null || holder != cameraPreview.mSurfaceHolder) {
                return;
            }
            cameraPreview.setSurfaceCreated(false);
        }


        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            CameraController cameraPreview = mCameraPreview.get();
            if (cameraPreview == null) {
                return;
            }
            // The texture is stored before setSurfaceCreated because invalidateCameraSurface falls
            // back to mSurfaceTexture when no holder is set.
            cameraPreview.mSurfaceTexture = surface;
            cameraPreview.setSurfaceCreated(true);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            //We do not need this callback
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            CameraController cameraPreview = mCameraPreview.get();
            // Returning true lets the TextureView release the texture itself; a texture other than
            // the stored one gets false and leaves the controller state untouched.
            if (cameraPreview == null || surface != cameraPreview.mSurfaceTexture) {
                return false;
            }
            cameraPreview.setSurfaceCreated(false);
            cameraPreview.mSurfaceTexture = null;
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            //We do not need this callback
        }

        @Override
        public Loader<CameraSource> onCreateLoader(int id, Bundle args) {
            CameraController cameraPreview = mCameraPreview.get();
            // Only the id used by initLoader, the host view id, yields a loader; args are passed
            // through, and invalidateCameraAllowed supplies null.
            return cameraPreview == null || cameraPreview.getId() != id ? null : CameraSource.CameraLoader.createInstance(cameraPreview.getContext(), args);
        }

        @Override
        public void onLoadFinished(Loader<CameraSource> loader, CameraSource source) {
            CameraController cameraPreview = mCameraPreview.get();
            if (cameraPreview == null) {
                return;
            }
            // setCamera also covers the same source being delivered again and a load that produced
            // no camera.
            cameraPreview.setCamera(source);
        }

        @Override
        public void onLoaderReset(Loader<CameraSource> loader) {
            CameraController cameraPreview = mCameraPreview.get();
            if (cameraPreview == null) {
                return;
            }
            // A null source makes setCamera detach the preview display and release the current
            // source.
            cameraPreview.setCamera(null);
        }

        @Override
        public WindowManager getWindowManager() {
            CameraController cameraPreview = mCameraPreview.get();
            return cameraPreview == null ? null : cameraPreview.getWindowManager();
        }

        @Override
        public Configuration getConfiguration() {
            CameraController cameraPreview = mCameraPreview.get();
            return cameraPreview == null ? null : cameraPreview.getConfiguration();
        }

        @Override
        public Detector<?> getVisionDetector(boolean isFacingFront) {
            CameraController cameraPreview = mCameraPreview.get();
            if (cameraPreview == null) {
                return null;
            } else if (cameraPreview.mFrontFacingListener != null) {
                cameraPreview.mFrontFacingListener.onFacingFrontSetup(isFacingFront);
            }
            return cameraPreview.mVisionDetector;
        }

        @Override
        public Tracker<?> getVisionTracker() {
            CameraController cameraPreview = mCameraPreview.get();
            return cameraPreview == null ? null : cameraPreview.mVisionTracker;
        }

        @Override
        public void onPictureTaken(boolean success) {
            CameraController cameraPreview = mCameraPreview.get();
            if (cameraPreview == null) {
                return;
            }
            if (cameraPreview.mOnPictureTakeListener != null) {
                cameraPreview.mOnPictureTakeListener.onTakePicture(success, cameraPreview.mHostView);
            }
            //Re-attach the surface and re-enable capturing on the UI thread.
            cameraPreview.mHostView.post(this);
        }

        @Override
        public void run() {
            CameraController cameraPreview = mCameraPreview.get();
            if (cameraPreview == null) {
                return;
            }
            // Re-attaching the surface also sets mCaptureAllowed back from the surface state,
            // undoing the block that captureCamera set before takePicture.
            cameraPreview.invalidateCameraSurface();
        }
    }

    /**
     * Resolves the attribute's method name lazily on the first picture, then caches both the
     * method and the context it was found on, so later calls skip the reflective search.
     */
    private static class DeclaredOnPictureTakeListener implements OnPictureTakeListener {
        private static final String TAG = "OnPictureTakeListener";
        private final View mHostView;
        private final String mMethodName;
        private Method mResolvedMethod = null;
        private Context mResolvedContext = null;

        DeclaredOnPictureTakeListener(@NonNull View hostView, @NonNull String methodName) {
            mHostView = hostView;
            mMethodName = methodName;
        }

        @Override
        public final void onTakePicture(boolean success, View view) {
            if (mResolvedMethod == null) {
                // resolveMethod either sets mResolvedMethod or throws IllegalStateException, so
                // invoke never runs with an unresolved method.
                resolveMethod(mHostView.getContext());
            }
            try {
                mResolvedMethod.invoke(mResolvedContext, success, view);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Could not execute non-public method for app:onPictureTaken", e);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Could not execute method for app:onPictureTaken", e);
            }
        }

        /**
         * Walks from the view's context through getBaseContext of each ContextWrapper, skips
         * restricted contexts, and keeps the first whose class has a public method with this name
         * taking (boolean, View). Example: a wrapper whose class lacks the method throws
         * NoSuchMethodException, which is logged, and its base context is tried next.
         */
        private void resolveMethod(@Nullable Context context) {
            while (context != null) {
                try {
                    if (!context.isRestricted()) {
                        final Method method = context.getClass().getMethod(mMethodName, boolean.class, View.class);
                        if (method != null) {
                            mResolvedMethod = method;
                            mResolvedContext = context;
                            return;
                        }
                    }
                } catch (NoSuchMethodException e) {
                    Log.w(TAG, "Failed to find method, keep searching up the hierarchy.");
                }

                if (context instanceof ContextWrapper) {
                    context = ((ContextWrapper) context).getBaseContext();
                } else {
                    // Can't search up the hierarchy, null out and fail.
                    context = null;
                }
            }
            int id = mHostView.getId();
            // The id suffix is added only when the view has an id, since NO_ID has no resource
            // entry name to look up.
            String idText = id == View.NO_ID ? "" : " with id '" + mHostView.getContext().getResources().getResourceEntryName(id) + "'";
            throw new IllegalStateException("Could not find method " + mMethodName + "(View) in a parent or ancestor Context for app:onPictureTaken attribute defined on view " + mHostView.getClass() + idText);
        }
    }

    private final Callback mCallback;
    /**
     * Last bounds passed to layout, starting empty; the preview size is requested for their width
     * and height.
     */
    private final Rect mOriginBounds;
    /**
     * Reused on every layout call, so a returned rectangle changes when layout runs again.
     */
    private final Rect mLayout;
    private final Tracker<?> mVisionTracker;
    private final Detector<?> mVisionDetector;
    private final View mHostView;
    private final LoaderManager mLoaderManager;
    private SurfaceHolder mSurfaceHolder;
    private SurfaceTexture mSurfaceTexture;
    /**
     * True between surface creation and destruction, whichever host type is in use.
     */
    private boolean mIsSurfaceCreated;
    /**
     * Gate for captureCamera: recomputed from the surface state by invalidateCameraSurface and
     * cleared as soon as a picture is requested.
     */
    private boolean mCaptureAllowed;
    private CameraSource mCameraSource;
    /**
     * Set when setCamera has already pushed known bounds to a new source, so the next layout call
     * skips setBounds once.
     */
    private boolean mCameraMeasurement;
    private OnPictureTakeListener mOnPictureTakeListener;
    private FrontFacingListener mFrontFacingListener;
    /**
     * Static, so one setCameraAllowed call enables loading for every controller in the process,
     * including controllers constructed later.
     */
    private static boolean sCameraAllowed;
    /**
     * Stays -1 until a source is set, then holds the value returned by setCameraCallbacks.
     */
    private int mFrameRotation;
    private Point mPreviewSize;
    /**
     * Per-axis scale of the preview relative to the bounds, written by layout; one of the two axes
     * is set to 1 on each pass.
     */
    private final PointF mPreviewScale;

    /**
     * Class constructor. Reads attribute styling and registers the surface listeners.
     *
     * @param context      Caller context
     * @param attrs        View layout XML attributes set
     * @param defStyleAttr Style tag
     * @param defStyleRes  Style resource identifier (or just 0)
     * @param delegate     Controller host view (SurfaceView or TextureView)
     * @param tracker      Optional Vision Tracker instance for tracking target in the camera scope
     * @param detector     Optional Vision Detector instance for analyzing target in the camera scope
     */
    public CameraController(@NonNull Context context, @NonNull AttributeSet attrs, int defStyleAttr, int defStyleRes, @NonNull View delegate, @Nullable Tracker<?> tracker, @Nullable Detector<?> detector) {
        mCallback = new Callback(this);
        mOriginBounds = new Rect(0, 0, 0, 0);
        mLayout = new Rect();
        mSurfaceHolder = null;
        mSurfaceTexture = null;
        mIsSurfaceCreated = false;
        mCaptureAllowed = false;
        mCameraSource = null;
        mCameraMeasurement = false;
        mOnPictureTakeListener = null;
        mFrontFacingListener = null;
        mFrameRotation = -1;
        mPreviewSize = null;
        mPreviewScale = new PointF();

        // Only these two view types offer a surface callback the controller can listen to; any
        // other host is rejected.
        if (delegate instanceof TextureView || delegate instanceof SurfaceView) {
            mHostView = delegate;
        } else {
            throw new IllegalArgumentException("Unsupported host view.");
        }
        //Synchronize camera content with host activity lifecycle
        mLoaderManager = delegate.isInEditMode() ? null : Utils.getLoaderManager((FragmentActivity) context, null);
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CameraPreview, defStyleAttr, defStyleRes);
        try {
            final String onTakePictureCommand = a.getString(R.styleable.CameraPreview_onPictureTaken);
            // An empty or missing attribute leaves the listener null until
            // setOnPictureTakeListener is called.
            if (!TextUtils.isEmpty(onTakePictureCommand)) {
                setOnPictureTakeListener(new DeclaredOnPictureTakeListener(delegate, onTakePictureCommand));
            }
        } catch (IndexOutOfBoundsException e) {
            // An IndexOutOfBoundsException from the styled array is logged, and construction
            // continues without a declared listener.
            Log.w(TAG, e);
        } finally {
            // Recycling in finally returns the TypedArray on both the normal and the exception
            // path.
            a.recycle();
        }
        // In the layout editor neither surface listeners nor a loader manager are set up, so the
        // camera never loads there.
        if (!delegate.isInEditMode()) {
            if (delegate instanceof SurfaceView) {
                mSurfaceHolder = ((SurfaceView) delegate).getHolder();
                // Only SurfaceView hosts set mSurfaceHolder; invalidateCameraSurface uses its
                // being null to choose the texture instead.
                mSurfaceHolder.addCallback(mCallback);
            } else {
                ((TextureView) delegate).setSurfaceTextureListener(mCallback);
            }
        }
        mVisionTracker = tracker;
        mVisionDetector = detector;
        // If another controller already allowed the camera, the loader starts here without waiting
        // for setCameraAllowed.
        invalidateCameraAllowed();
    }

    public final void setOnPictureTakeListener(OnPictureTakeListener onPictureTakeListener) {
        mOnPictureTakeListener = onPictureTakeListener;
    }

    public final void setOnStartStopListener(FrontFacingListener frontFacingListener) {
        mFrontFacingListener = frontFacingListener;
    }

    /**
     * The host view id serves as the loader id for initLoader, getLoader and destroyLoader, and
     * onCreateLoader compares against it.
     */
    private int getId() {
        return mHostView.getId();
    }

    private Context getContext() {
        return mHostView.getContext();
    }

    /**
     * Checks if the scoped camera is usable.
     *
     * @return True if the camera has been allowed via {@link #setCameraAllowed()}, false otherwise.
     */
    public static boolean isCameraAllowed() {
        return sCameraAllowed;
    }

    /**
     * Assigning preview scope camera ability for all the controller loaders.
     */
    public void setCameraAllowed() {
        // Later calls only start this controller's loader when it holds no camera yet.
        if (!sCameraAllowed) {
            sCameraAllowed = true;
        }
        // This also starts the loader for the calling controller, even when the flag was already
        // set.
        invalidateCameraAllowed();
    }

    private void invalidateCameraAllowed() {
        // Loading is skipped when the camera is not allowed, in edit mode, or when a source is
        // already held; initLoader reuses an existing loader with this id instead of creating
        // another.
        if (!sCameraAllowed || mLoaderManager == null || mCameraSource != null)
            return;
        //Begin to observe the camera initialization as soon as possible
        mLoaderManager.initLoader(getId(), null, mCallback);
    }

    private void setSurfaceCreated(boolean isCreated) {
        // Repeated notifications with an unchanged state are ignored, so the display is not re-set
        // needlessly.
        if (mIsSurfaceCreated == isCreated) {
            return;
        }
        mIsSurfaceCreated = isCreated;
        invalidateCameraSurface();
    }


    /**
     * Example: a SurfaceView host with a live surface passes mSurfaceHolder, a TextureView host
     * passes mSurfaceTexture, and a destroyed surface passes null and also disables capture.
     */
    private void invalidateCameraSurface() {
        // Without a source the surface state is only remembered; setCamera applies it once a
        // source arrives.
        if (mCameraSource == null) {
            return;
        }
        //Capturing is allowed only while a surface exists
        mCaptureAllowed = mIsSurfaceCreated;
        //Attach the current surface, or detach when it is gone
        mCameraSource.setPreviewDisplay(mIsSurfaceCreated ? mSurfaceHolder != null ? mSurfaceHolder : mSurfaceTexture : null);
    }

    /**
     * Standalone method for launching a continuous preview.
     */
    public void startPreview() {
        if (mCameraSource == null) {
            return;
        }
        mCameraSource.startPreview();
    }

    private void setCamera(CameraSource cameraSource) {
        // A repeated delivery of the held source does nothing, while both being null means a load
        // produced no camera, so a toast is shown instead.
        if (Objects.equals(mCameraSource, cameraSource)) {
            if (cameraSource == null) {
                Toast.makeText(getContext(), "Camera is not available.\nProbably it is being used by another application", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // The null case detaches the display before release and returns before any layout work.
        if (cameraSource == null) {
            //Detach the preview surface before releasing the camera
            mCameraSource.setPreviewDisplay(null);
            mCameraSource.release();
            mCameraSource = null;
            return;
        }
        // Callbacks are registered before the source is stored, and the value returned becomes the
        // frame rotation.
        mFrameRotation = cameraSource.setCameraCallbacks(mCallback);
        mCameraSource = cameraSource;
        // When an earlier layout already recorded bounds, the preview size is requested now, and
        // mCameraMeasurement makes the next layout skip setBounds once.
        if (!mOriginBounds.isEmpty()) {
            mCameraMeasurement = true;
            invalidateCameraSize();
        }
        try {
            invalidateCameraSurface();
        } catch (Throwable e) {
            Toast.makeText(getContext(), "Camera is not available.\nProbably it is being used by another application", Toast.LENGTH_SHORT).show();
            Log.w(TAG, e);
            return;
        }
        // requestLayout leads the host back into layout, so the preview rectangle is computed with
        // the new source.
        if (mCameraSource != null) {
            mHostView.requestLayout();
        }
    }

    /**
     * Destroys the camera loader. To be called whenever the host view is destroyed.
     */
    public final void release() {
        if (mLoaderManager != null) {
            // Destroying the loader can report onLoaderReset through mCallback, which detaches and
            // releases the source via setCamera(null).
            mLoaderManager.destroyLoader(getId());
        }
    }

    private void setBounds(int left, int top, int right, int bottom) {
        // Unchanged bounds do not repeat the preview size request on each layout pass.
        if (mOriginBounds.left == left && mOriginBounds.top == top && mOriginBounds.right == right && mOriginBounds.bottom == bottom) {
            return;
        }
        mOriginBounds.set(left, top, right, bottom);
        invalidateCameraSize();
    }

    public final Rect getBounds() {
        return mOriginBounds;
    }

    private void invalidateCameraSize() {
        if (mCameraSource == null) {
            return;
        }
        // The source chooses a preview size for these dimensions, and the result is kept for
        // getPreviewSize.
        mPreviewSize = mCameraSource.setPreviewSize(mOriginBounds.width(), mOriginBounds.height());
    }

    private WindowManager getWindowManager() {
        return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    private Configuration getConfiguration() {
        return getContext().getResources().getConfiguration();
    }

    public final void toggleCamera() {
        if (mCameraSource == null || mLoaderManager == null) {
            return;
        }
        // The loader is told its content changed, so it loads again, and any source it delivers
        // reaches setCamera through onLoadFinished.
        mLoaderManager.getLoader(getId()).onContentChanged();
    }

    public final void captureCamera() {
        if (mCameraSource == null || !mCaptureAllowed) {
            return;
        }
        // Capture is disabled before takePicture so repeated calls do nothing until run re-enables
        // it after onPictureTaken.
        mCaptureAllowed = false;
        mCameraSource.takePicture();
    }

    public final Rect layout(int left, int top, int right, int bottom) {
        // Right after setCamera measured the bounds, this pass keeps those bounds and only clears
        // the flag.
        if (!mCameraMeasurement) {
            setBounds(left, top, right, bottom);
        } else {
            mCameraMeasurement = false;
        }
        if (mCameraSource != null) {
            //Fill the original bounds by scaling camera layout while holding its aspect ratio
            final Point scales = mCameraSource.getScales();
            // Cross-multiplying compares aspect ratios without division. Example: bounds
            // 0,0,1000,1500 and scales (3,4) give 4000 < 4500, so the scale is (0.75, 1), delta =
            // (int)(0.75*1500/2) = 562, and the rectangle runs from -62 to 1062 across the full
            // height. Bounds 1000x1000 with scales (3,4) take the else branch: scale (1, 1.333),
            // delta 666, rows -166 to 1166.
            if (mOriginBounds.width() * scales.y < mOriginBounds.height() * scales.x) {
                mPreviewScale.set((float) scales.x / (float) scales.y, 1.f);
                final int delta = (int) (mPreviewScale.x * mOriginBounds.height() / 2.f);
                left = mOriginBounds.centerX() - delta;
                top = mOriginBounds.top;
                right = mOriginBounds.centerX() + delta;
                bottom = mOriginBounds.bottom;
            } else {
                mPreviewScale.set(1.f, (float) scales.y / (float) scales.x);
                final int delta = (int) (mPreviewScale.y * mOriginBounds.width() / 2.f);
                left = mOriginBounds.left;
                top = mOriginBounds.centerY() - delta;
                right = mOriginBounds.right;
                bottom = mOriginBounds.centerY() + delta;
            }
            // The result overflows the bounds on one axis, so the preview covers them fully and is
            // cropped by the host instead of letterboxed.
            mLayout.set(left, top, right, bottom);
            return mLayout;
        }
        // Without a source null is returned, although the bounds are still recorded for later use
        // by setCamera.
        return null;
    }

    public final int getFrameRotation() {
        return mFrameRotation;
    }

    /**
     * Precondition: a preview size must already exist, meaning layout or setCamera has run with a
     * source; before that mPreviewSize is null.
     */
    public final void getPreviewSize(@NonNull Point size) {
        size.set(mPreviewSize.x, mPreviewSize.y);
    }

    public final PointF getPreviewScale() {
        // Returns the same PointF instance that each layout call overwrites.
        return mPreviewScale;
    }
}
