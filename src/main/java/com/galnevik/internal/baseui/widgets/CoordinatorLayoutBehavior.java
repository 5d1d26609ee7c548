/*
 * Coordinates a child view with Snackbars and AppBarLayouts inside a CoordinatorLayout. When an
 * overlapping Snackbar moves, the child is translated up by the Snackbar's visible height,
 * animated only for large jumps. When an AppBarLayout the child is anchored to collapses, a
 * FloatingActionButton child is hidden, and it is shown again when the bar expands. Several
 * design-library internals (user-set visibility, internalSetVisibility, the bar's minimum overlap
 * height and the FAB's shadow padding) are reached through reflection, with fixed fallbacks when
 * they are absent. One ValueAnimator and update listener are reused for every Snackbar animation.
 */
package com.galnevik.internal.baseui.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.widget.ViewGroupUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.galnevik.internal.common.Objects;
import com.galnevik.internal.common.Reflection;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * An {@link CoordinatorLayout.Behavior} class that provides a View that will move up a dependency
 * View.
 */
@Keep
@KeepPublicProtectedClassMembers
@SuppressWarnings({"WeakerAccess", "unused"})
public final class CoordinatorLayoutBehavior extends CoordinatorLayout.Behavior<View> {
    private static final String TAG = "CoordinatorBehavior";
    private static final FastOutSlowInInterpolator FOSI_INTERPOLATOR = new FastOutSlowInInterpolator();

    private final AnimatorUpdateListener mAnimatorUpdateListener = new AnimatorUpdateListener();
    // Created during field initialization, after mAnimatorUpdateListener, which it needs.
    private final ValueAnimator mTranslationYAnimator = createAnimator(mAnimatorUpdateListener);
    // Last Snackbar offset applied to the child, used to skip callbacks that bring the same target
    // again.
    private float mTranslationY = 0.f;
    // Scratch rectangle reused by onAppBarViewChanged, so no Rect is allocated on each callback.
    private Rect mTmpRect = new Rect();

    public CoordinatorLayoutBehavior() {
        super();
    }

    public CoordinatorLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // Only Snackbar layouts and AppBarLayouts make the parent call onDependentViewChanged for
        // this child.
        return dependency instanceof Snackbar.SnackbarLayout || dependency instanceof AppBarLayout;
    }

    @Override
    public final boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // The Snackbar path moves the child itself but always reports false; the AppBar path
        // reports true once it has shown or hidden the FAB.
        if (dependency instanceof Snackbar.SnackbarLayout) {
            return onSnackBarViewChanged(parent, child);
        } else if (dependency instanceof AppBarLayout) {
            return onAppBarViewChanged(parent, child, (AppBarLayout) dependency);
        }

        return false;
    }

    private boolean onSnackBarViewChanged(CoordinatorLayout parent, View child) {
        // A hidden child is left alone and mTranslationY is not updated, so the offset is applied
        // at the first change that arrives after the child becomes visible.
        if (child.getVisibility() != View.VISIBLE) {
            return false;
        }

        final float snackbarTranslationY = getTranslationYForSnackbar(parent, child);
        if (mTranslationY == snackbarTranslationY) {
            return false;
        }

        final float childTranslationY = ViewCompat.getTranslationY(child);
        // Cancels an animation in flight so it stops writing translationY before the new target is
        // applied.
        if (mTranslationYAnimator.isRunning()) {
            mTranslationYAnimator.cancel();
        }

        // Example: a child of height 150 gives a cap of about 100. A 144-pixel Snackbar appearing
        // at once moves the target from 0 to -144, so it animates. Small per-frame steps while the
        // Snackbar slides in are applied directly.
        final float translation = Math.abs(childTranslationY - snackbarTranslationY);
        final float translationCap = child.getHeight() * 0.667f;
        boolean withAnimation = translation > translationCap;

        if (withAnimation) {
            mAnimatorUpdateListener.setView(child);
            mTranslationYAnimator.setFloatValues(childTranslationY, snackbarTranslationY);
            mTranslationYAnimator.start();
        } else {
            ViewCompat.setTranslationY(child, snackbarTranslationY);
        }
        mTranslationY = snackbarTranslationY;

        return false;
    }

    // Result is 0 or negative. Each overlapping Snackbar contributes translationY minus height,
    // and the smallest value wins. Example: height 144 at translation 0 gives -144; halfway slid
    // in, at translation 72, it gives -72. With no overlap the result stays 0.
    private float getTranslationYForSnackbar(CoordinatorLayout parent, View child) {
        float minOffset = 0;
        List<View> dependencies = parent.getDependencies(child);
        for (int i = 0, z = dependencies.size(); i < z; i++) {
            View dependency = dependencies.get(i);
            if (dependency instanceof Snackbar.SnackbarLayout && parent.doViewsOverlap(child, dependency)) {
                minOffset = Math.min(
                        minOffset,
                        ViewCompat.getTranslationY(dependency) - dependency.getHeight()
                );
            }
        }

        return minOffset;
    }

    private boolean onAppBarViewChanged(CoordinatorLayout parent, View child, AppBarLayout dependency) {
        // Only a child anchored to this AppBarLayout's id reacts; any other child returns false.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
        if (layoutParams.getAnchorId() != dependency.getId()) {
            return false;
        }

        if (!(child instanceof FloatingActionButton)) {
            return false;
        }

        // A failed reflection lookup yields INVISIBLE, so in that case the FAB is never toggled
        // here.
        int userSetVisibility = getUserSetVisibility(child);

        // If the user has hidden the FAB programmatically, we'd do nothing
        if (userSetVisibility != View.VISIBLE) {
            return false;
        }

        // Otherwise if the AppBarLayout is partially (or totally) hidden, we want to hide
        // the FAB as well.
        final Rect rect = mTmpRect;
        ViewGroupUtils.getDescendantRect(parent, dependency, rect);

        // Rect is the bar in parent coordinates. Example: with a minimum height of 56, a bar
        // bottom of 40 hides the FAB and a bottom of 200 shows it.
        final boolean isAppBarCollapsed = rect.bottom <= getMinimumHeightForVisibleOverlappingContent(dependency);
        if (isAppBarCollapsed) {
            hide(child);
        } else {
            show(child);
        }

        return true;
    }

    @Override
    public final boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        // Offers each AppBarLayout dependency until one handles the child, then lets the parent
        // perform the normal layout.
        final List<View> dependencies = parent.getDependencies(child);

        boolean result = false;
        for (int i = 0, count = dependencies.size(); i < count; i++) {
            final View dependency = dependencies.get(i);
            if (dependency instanceof AppBarLayout && onAppBarViewChanged(parent, child, (AppBarLayout) dependency)) {
                result = true;
                break;
            }
        }
        // Normal layout must come first, since offsetIfNeeded compares the child's final edges
        // with the parent. Returning true tells CoordinatorLayout that this behavior has laid out
        // the child.
        parent.onLayoutChild(child, layoutDirection);
        // Now offset, ignoring the shadow padding
        if (child instanceof FloatingActionButton) {
            offsetIfNeeded(parent, child);
        }

        return true;
    }

    // Reads the FAB's private mShadowPadding field; if it cannot be read, the child keeps its
    // normal position.
    private void offsetIfNeeded(CoordinatorLayout parent, View child) {
        Rect padding = null;

        try {
            Field field = child.getClass().getDeclaredField("mShadowPadding");
            field.setAccessible(true);
            padding = (Rect) field.get(child);
        } catch (NoSuchFieldException e) {
            //noinspection ThrowableResultOfMethodCallIgnored
            Log.w(TAG, Objects.toString(e.getMessage()));
        } catch (IllegalAccessException e) {
            //noinspection ThrowableResultOfMethodCallIgnored
            Log.w(TAG, Objects.toString(e.getMessage()));
        }

        // All-zero padding has centers of 0 and is skipped. Padding of left 4, right 4, top 4,
        // bottom 6 has centers 4 and 5, so it continues.
        if (padding == null || padding.centerX() <= 0 || padding.centerY() <= 0) {
            return;
        }

        final CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();

        int offsetTB = 0;
        int offsetLR = 0;

        // A child at the right margin shifts right by its shadow padding. Example: parent width
        // 1080, right margin 16 and child right 1064 gives 1064 >= 1064, so offsetLR =
        // padding.right. Otherwise a child at the left margin shifts left; the vertical check
        // works the same way.
        if (child.getRight() >= parent.getWidth() - lp.rightMargin) {
            offsetLR = padding.right;
        } else if (child.getLeft() <= lp.leftMargin) {
            offsetLR = -padding.left;
        }

        if (child.getBottom() >= parent.getBottom() - lp.bottomMargin) {
            offsetTB = padding.bottom;
        } else if (child.getTop() <= lp.topMargin) {
            offsetTB = -padding.top;
        }

        if (offsetTB != 0) {
            child.offsetTopAndBottom(offsetTB);
        }

        if (offsetLR != 0) {
            child.offsetLeftAndRight(offsetLR);
        }
    }

    // Looks up getUserSetVisibility on the view's runtime class and calls it; a missing method or
    // a failed call returns INVISIBLE.
    private static int getUserSetVisibility(View view) {
        final Method m = Reflection.getMethodForClass(view.getClass(), "getUserSetVisibility");
        if (m == null) {
            return View.INVISIBLE; // best-guess!
        }

        try {
            return (Integer) m.invoke(view);
        } catch (IllegalAccessException e) {
            //noinspection ThrowableResultOfMethodCallIgnored
            Log.w(TAG, Objects.toString(e.getMessage()));
        } catch (InvocationTargetException e) {
            //noinspection ThrowableResultOfMethodCallIgnored
            Log.w(TAG, Objects.toString(e.getMessage()));
        }

        return View.INVISIBLE; // best-guess!
    }

    // Calls internalSetVisibility(VISIBLE, false) when the view's class has it; otherwise nothing
    // happens, and failures are only logged.
    private static void show(View view) {
        final Method m = Reflection.getMethodForClass(view.getClass(),
                "internalSetVisibility", int.class, boolean.class);
        if (m == null) {
            return; // best-guess!
        }

        try {
            m.invoke(view, View.VISIBLE, false);
        } catch (IllegalAccessException e) {
            //noinspection ThrowableResultOfMethodCallIgnored
            Log.w(TAG, Objects.toString(e.getMessage()));
        } catch (InvocationTargetException e) {
            //noinspection ThrowableResultOfMethodCallIgnored
            Log.w(TAG, Objects.toString(e.getMessage()));
        }
    }

    // Mirror of show, passing GONE; a missing method leaves the view as it is.
    private static void hide(View view) {
        final Method m = Reflection.getMethodForClass(view.getClass(),
                "internalSetVisibility", int.class, boolean.class);
        if (m == null) {
            return; // best-guess!
        }

        try {
            m.invoke(view, View.GONE, false);
        } catch (IllegalAccessException e) {
            //noinspection ThrowableResultOfMethodCallIgnored
            Log.w(TAG, Objects.toString(e.getMessage()));
        } catch (InvocationTargetException e) {
            //noinspection ThrowableResultOfMethodCallIgnored
            Log.w(TAG, Objects.toString(e.getMessage()));
        }
    }

    // Looked up on AppBarLayout itself rather than on the dependency's class. A result of 0 on
    // failure hides the FAB only once the bar's bottom reaches the parent's top.
    private static int getMinimumHeightForVisibleOverlappingContent(AppBarLayout dependency) {
        final Method m = Reflection.getMethodForClass(AppBarLayout.class,
                "getMinimumHeightForVisibleOverlappingContent");
        if (m == null) {
            return 0; // best-guess!
        }

        try {
            return (Integer) m.invoke(dependency);
        } catch (IllegalAccessException e) {
            //noinspection ThrowableResultOfMethodCallIgnored
            Log.w(TAG, Objects.toString(e.getMessage()));
        } catch (InvocationTargetException e) {
            //noinspection ThrowableResultOfMethodCallIgnored
            Log.w(TAG, Objects.toString(e.getMessage()));
        }

        return 0; // best-guess!
    }

    // Static because it runs from a field initializer. No duration is set, so ValueAnimator's
    // default duration applies.
    private static ValueAnimator createAnimator(AnimatorUpdateListener listener) {
        final ValueAnimator animator = new ValueAnimator();
        animator.setInterpolator(FOSI_INTERPOLATOR);
        animator.addUpdateListener(listener);

        return animator;
    }

    // mView stays null until the first animated Snackbar change, so updates before then do
    // nothing.
    private static class AnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private View mView = null;

        final void setView(View view) {
            mView = view;
        }

        @Override
        public final void onAnimationUpdate(ValueAnimator animation) {
            if (mView == null) {
                return;
            }
            // Values come from setFloatValues, so the animated value is a Float.
            final float translationY = (float) animation.getAnimatedValue();
            ViewCompat.setTranslationY(mView, translationY);
        }
    }

}
