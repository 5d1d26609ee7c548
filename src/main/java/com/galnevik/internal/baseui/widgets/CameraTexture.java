/*
 * Shows a camera preview on a TextureView with no face detection, since its controller is built
 * with a null tracker and a null detector. Permission checks, layout and camera switching are all
 * delegated to that controller.
 */
package com.galnevik.internal.baseui.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.TextureView;

import com.galnevik.internal.baseui.R;
import com.galnevik.internal.baseui.camera.CameraController;

import java.lang.ref.WeakReference;

public final class CameraTexture extends TextureView {
    private static final String TAG = "CameraPreview";

    private final Callback mCallback = new Callback(this);

    private final CameraController mCameraController;

    public CameraTexture(Context context) {
        this(context, null);
    }

    public CameraTexture(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.cameraPreviewStyle);
    }

    public CameraTexture(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // A null tracker and detector leave the controller without face processing; the fixed
        // Widget_CameraPreview style supplies the defaults.
        mCameraController = new CameraController(context, attrs, defStyleAttr, R.style.Widget_CameraPreview, this, null, null);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CameraTexture(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Unlike the three-argument form, this passes the caller's defStyleRes through to the
        // controller.
        mCameraController = new CameraController(context, attrs, defStyleAttr, defStyleRes, this, null, null);
    }

    /**
     * Static check delegated to CameraController, usable before any view instance exists.
     */
    public static boolean isCameraAllowed() {
        return CameraController.isCameraAllowed();
    }

    public void setCameraAllowed() {
        mCameraController.setCameraAllowed();
    }

    @Override
    public final void layout(int l, int t, int r, int b) {
        // Bounds from the controller replace the rectangle given by the parent; null keeps the
        // parent's rectangle.
        Rect bounds = mCameraController.layout(l, t, r, b);
        if (bounds != null) {
            super.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
        } else {
            super.layout(l, t, r, b);
        }
    }

    public final void toggleCamera() {
        mCameraController.toggleCamera();
    }

    private void init(final Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

    }

    private final static class Callback {
        private final WeakReference<CameraTexture> mCameraPreview;

        Callback(CameraTexture cameraPreview) {
            mCameraPreview = new WeakReference<>(cameraPreview);
        }
    }
}
