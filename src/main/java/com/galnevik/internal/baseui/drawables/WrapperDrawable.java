/*
 * Wraps a two-layer TransitionDrawable, with both layers starting as one transparent stub, so a
 * new picture can either replace the current one at once or cross-fade in over it. Given a size,
 * it keeps a box of that size centred within whatever bounds it receives, and the inner drawable
 * gets that same box. The end of a fade is found by pairing draw with invalidation: draw clears a
 * flag, and the inner drawable's invalidation during that draw sets it again through the Callback.
 * A draw that raises no invalidation ends the fade, and resetState then moves the new picture into
 * layer 0 so the next fade starts from it. Nearly every other Drawable call is passed straight to
 * the inner drawable.
 */
package com.galnevik.internal.baseui.drawables;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public class WrapperDrawable extends Drawable {

    // Tag for logs
    private static final String TAG = WrapperDrawable.class.getSimpleName();
    // Using to fix size of drawable
    private final Rect mFixedSize;
    // Base drawable
    private final TransitionDrawable mDrawable;
    // Transition callback
    private final Callback mCallback = new Callback(this);
    // Transition duration
    private final int mDuration;

    // Drawable to fill transition
    private final ColorDrawable mStubDrawable = new ColorDrawable(Color.TRANSPARENT);

    // Flag identifies a transition
    private boolean mIsTransitionFrame = false;
    // Flag identifies transition state
    private boolean mTransitionDetecting = false;

    public WrapperDrawable(@Nullable final Point sizes, final int duration) {
        // Packs the size into one Rect: left and top hold width and height, and right and bottom
        // hold their halves, so a Point (100, 60) becomes (100, 60, 50, 30).
        this.mFixedSize = sizes != null ? new Rect(sizes.x, sizes.y, sizes.x / 2, sizes.y / 2) : null;
        this.mDuration = duration;
        this.mDrawable = new TransitionDrawable(new Drawable[]{mStubDrawable, mStubDrawable});

        if (mFixedSize != null) {
            // Calls the parent's setBounds, so the centring in the override is skipped. The
            // initial bounds are simply 0,0 to width,height, and onBoundsChange passes them to the
            // inner drawable, which is already built.
            super.setBounds(0,
                    0,
                    mFixedSize.left,
                    mFixedSize.top
            );
        }

        // Layer ids let setDrawableByLayerId address layer 0, the settled picture, and layer 1,
        // the incoming one.
        mDrawable.setId(0, 0);
        mDrawable.setId(1, 1);
        // With cross-fade on, the first layer fades out while the second fades in, instead of the
        // second being drawn over a fully drawn first.
        mDrawable.setCrossFadeEnabled(true);
        // Routes the inner drawable's invalidation and scheduling into this object; invalidation
        // is what marks a transition frame.
        mDrawable.setCallback(mCallback);
        resetState();
    }

    @Override
    public final void setBounds(int left, int top, int right, int bottom) {
        // Centres the fixed-size box in the given rectangle. With size (100, 60) and bounds (0, 0,
        // 300, 200): left = 150 + 0 - 50 = 100, top = 100 + 0 - 30 = 70, right = 200, bottom =
        // 130.
        if (mFixedSize != null) {
            left = (right - left) / 2 + left - mFixedSize.right;
            top = (bottom - top) / 2 + top - mFixedSize.bottom;
            right = left + mFixedSize.left;
            bottom = top + mFixedSize.top;
        }
        super.setBounds(left, top, right, bottom);
    }

    /**
     * Returns the packed Rect itself, with width and height in left and top and the halves in
     * right and bottom, or null when no size was given.
     */
    protected final Rect getSizes() {
        return mFixedSize;
    }

    public final void setDrawable(Drawable drawable, final boolean animate){
        // Null falls back to the stub, so layer 1 never holds null. An animated change turns on
        // detection and runs a fade of mDuration; otherwise resetState copies the new drawable
        // into layer 0 and shows it at once.
        if (drawable == null) {
            drawable = mStubDrawable;
        }
        mDrawable.setDrawableByLayerId(1, drawable);
        if (animate) {
            mTransitionDetecting = true;
            mDrawable.startTransition(mDuration);
        } else {
            // prepare to new transition
            resetState();
        }
    }

    /**
     * Zero when no size was given; getIntrinsicWidth, by contrast, reports the inner drawable's
     * width.
     */
    public final int getWidth() {
        return mFixedSize != null ? mFixedSize.left : 0;
    }

    public final int getHeight() {
        return mFixedSize != null ? mFixedSize.top : 0;
    }

    @Override
    public final void draw(@NonNull final Canvas canvas) {
        // need for checking state
        if (mTransitionDetecting) {
            // Cleared before drawing so that only an invalidation raised by this very draw counts
            // as proof that the fade is still running.
            mIsTransitionFrame = false;
        }
        mDrawable.draw(canvas);
        // Nothing to detect?
        if (!mTransitionDetecting) {
            return;
        }
        // If the flag was set again, the inner drawable asked for another frame and the fade goes
        // on; if it stayed clear, the fade has ended and the state is reset.
        if (mIsTransitionFrame) {
            mIsTransitionFrame = false;
        } else {
            // transition completed
            resetState();
        }
    }

    private void resetState() {
        mTransitionDetecting = false;
        // Layer 0 takes the current layer 1 drawable, so after the reset the settled picture is
        // the latest one and the next fade starts from it.
        mDrawable.setDrawableByLayerId(0, mDrawable.getDrawable(1));
        // Shows layer 0 alone again, ready for the next startTransition.
        mDrawable.resetTransition();
    }

    private void invalidateDrawable(final Drawable who) {
        // check on transition end
        if (mTransitionDetecting && who == mDrawable) {
            // Only the inner drawable's invalidation while detecting counts as a transition frame;
            // every invalidation is still passed on through invalidateSelf.
            mIsTransitionFrame = true;
        }
        invalidateSelf();
    }

    @Override
    protected final boolean onLevelChange(final int level) {
        return mDrawable.setLevel(level);
    }

    @Override
    public final void setChangingConfigurations(final int configs) {
        mDrawable.setChangingConfigurations(configs);
    }

    @Override
    public final int getChangingConfigurations() {
        return mDrawable.getChangingConfigurations();
    }

    @Override
    public final void setDither(final boolean dither) {
        mDrawable.setDither(dither);
    }

    @Override
    public final void setFilterBitmap(final boolean filter) {
        mDrawable.setFilterBitmap(filter);
    }

    @Override
    public final void setAlpha(final int alpha) {
        // redirect
        mDrawable.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(final ColorFilter colorFilter) {
        mDrawable.setColorFilter(colorFilter);
    }

    @Override
    public final int getOpacity() {
        return mDrawable.getOpacity();
    }

    @Override
    public final boolean isStateful() {
        return mDrawable.isStateful();
    }

    @Override
    public final boolean setState(@NonNull final int[] stateSet) {
        return mDrawable.setState(stateSet);
    }

    @Override
    public final int[] getState() {
        return mDrawable.getState();
    }

    @Override
    public final void jumpToCurrentState() {
        DrawableCompat.jumpToCurrentState(mDrawable);
    }

    @Override
    public final Drawable getCurrent() {
        return mDrawable.getCurrent();
    }

    @Override
    public final boolean setVisible(final boolean visible, final boolean restart) {
        // The non-short-circuit | makes both calls run, so the inner drawable's visibility changes
        // even when the parent's call returns true.
        return super.setVisible(visible, restart) | mDrawable.setVisible(visible, restart);
    }

    @Override
    public final Region getTransparentRegion() {
        return mDrawable.getTransparentRegion();
    }

    @Override
    public final int getIntrinsicWidth() {
        return mDrawable.getIntrinsicWidth();
    }

    @Override
    public final int getIntrinsicHeight() {
        return mDrawable.getIntrinsicHeight();
    }

    @Override
    public final int getMinimumWidth() {
        return mDrawable.getMinimumWidth();
    }

    @Override
    public final int getMinimumHeight() {
        return mDrawable.getMinimumHeight();
    }

    @Override
    public final boolean getPadding(@NonNull final Rect padding) {
        return mDrawable.getPadding(padding);
    }

    @Override
    public final void setAutoMirrored(final boolean mirrored) {
        DrawableCompat.setAutoMirrored(mDrawable, mirrored);
    }

    @Override
    public final boolean isAutoMirrored() {
        return DrawableCompat.isAutoMirrored(mDrawable);
    }

    @Override
    public final void setTint(final int tintColor) {
        DrawableCompat.setTint(mDrawable, tintColor);
    }

    @Override
    public final void setHotspot(final float x, final float y) {
        DrawableCompat.setHotspot(mDrawable, x, y);
    }

    @Override
    public final void setHotspotBounds(final int left, final int top, final int right, final int bottom) {
        DrawableCompat.setHotspotBounds(mDrawable, left, top, right, bottom);
    }

    @Override
    public final void setTintList(final ColorStateList tint) {
        DrawableCompat.setTintList(mDrawable, tint);
    }

    @Override
    public final void setTintMode(@NonNull final PorterDuff.Mode tintMode) {
        DrawableCompat.setTintMode(mDrawable, tintMode);
    }

    @Override
    protected final void onBoundsChange(final Rect bounds) {
        // The inner drawable gets the bounds as stored by setBounds, that is, the centred box when
        // a size was given.
        mDrawable.setBounds(bounds);
    }

    private void scheduleDrawable(final Drawable who, final Runnable what, final long when) {
        // The who argument is ignored; the runnable is scheduled through this drawable's own
        // callback.
        scheduleSelf(what, when);
    }

    private void unscheduleDrawable(final Drawable who, final Runnable what) {
        unscheduleSelf(what);
    }

    /**
     * Bridges Drawable.Callback to the outer drawable's private methods and holds a strong
     * reference to it.
     */
    private static final class Callback implements Drawable.Callback {

        private final WrapperDrawable mWrapperDrawable;

        Callback(final WrapperDrawable wrapperDrawable) {
            this.mWrapperDrawable = wrapperDrawable;
        }

        @Override
        public final void invalidateDrawable(@NonNull final Drawable who) {
            // delegate work to root drawable
            mWrapperDrawable.invalidateDrawable(who);
        }

        @Override
        public final void scheduleDrawable(@NonNull final Drawable who, @NonNull final Runnable what, final long when) {
            // redirect all work to root drawable
            mWrapperDrawable.scheduleDrawable(who, what, when);
        }

        @Override
        public final void unscheduleDrawable(@NonNull final Drawable who, @NonNull final Runnable what) {
            // redirect all work to root drawable
            mWrapperDrawable.unscheduleDrawable(who, what);
        }
    }
}
