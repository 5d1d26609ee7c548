package com.galnevik.sellanor.widgets.common;

import android.annotation.TargetApi;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Owns a view's background for the view. The view routes getBackground and setBackground here and
 * gives the helper access to View's own background through Callback. Padding captured at
 * construction is put back after each new background, since a background can bring its own.
 */
public final class TintableHelper {

    /**
     * Implemented by the view; setSuper and getSuper reach View's background without the view's
     * overrides.
     */
    public interface Callback {
        void setSuper(Drawable background);

        Drawable getSuper();
    }

    private final View mView;
    private final Callback mCallback;
    private final Rect mPaddings;

    public <T extends View & Callback> TintableHelper(T view, Rect paddings) {
        mView = view;
        mCallback = view;
        mPaddings = paddings;
    }

    /** View's own background: the one set from XML until setDrawable replaces it. */
    public Drawable getDrawable() {
        return mCallback.getSuper();
    }

    public void setDrawable(Drawable drawable) {
        mCallback.setSuper(drawable);
        mView.setPadding(mPaddings.left, mPaddings.top, mPaddings.right, mPaddings.bottom);
    }

    /**
     * Brings the background's state in line with the view's. True when that changed its look, so
     * the view should redraw.
     */
    public boolean onStateChanged() {
        Drawable drawable = getDrawable();
        return drawable != null && drawable.isStateful() && drawable.setState(mView.getDrawableState());
    }

    /**
     * The pressed state of the background already gives the click feedback, so nothing is added
     * here.
     */
    public void performClick() {
    }

    /**
     * Takes the outline from the view's current background, so shadows follow its shape. Without a
     * background the outline is the view's bounds, fully transparent.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static class TintableOutlineProvider extends ViewOutlineProvider {
        private final View mView;

        public TintableOutlineProvider(View view) {
            mView = view;
        }

        @Override
        public void getOutline(View view, Outline outline) {
            Drawable background = mView.getBackground();
            if (background != null) {
                background.getOutline(outline);
            } else {
                outline.setRect(0, 0, view.getWidth(), view.getHeight());
                outline.setAlpha(0);
            }
        }
    }
}
