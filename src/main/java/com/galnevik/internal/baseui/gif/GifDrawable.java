/*
 * Shows animated GIF frames that native code decodes into a pooled bitmap, with an optional mask
 * drawn on top. Content is a native descriptor. replaceContent posts a first-frame message to the
 * render handler, which runs on the given looper or the main looper. There init resets the
 * decoder, renders into a new bitmap and posts it as message 10 to mMainThreadHandler, which
 * applies it with setBitmap and keeps the render loop going. Each successful render schedules the
 * next one after the delay returned by native renderFrame and posts an invalidate for this
 * drawable's area on its host View. Every step rechecks mGifDescriptor so work for a replaced
 * descriptor stops, and close clears the descriptor and all pending messages on both handlers.
 */
package com.galnevik.internal.baseui.gif;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.glidebitmappool.GlideBitmapPool;
import com.galnevik.internal.baseui.widgets.FadeAnimator;
import com.galnevik.internal.common.bitmaps.BitmapDrawable;

import java.lang.ref.WeakReference;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class GifDrawable extends BitmapDrawable {
    // Tag for logs
    private static final String TAG = GifDrawable.class.getSimpleName();
    // For empty descriptor
    private static final long NO_GIF_DESCRIPTOR = 0;
    // Private what id
    private static final int WHAT_RENDER_FRAME = 0;
    private static final int WHAT_INVALIDATION = 1;
    private static final int WHAT_START = 2;
    private static final int WHAT_RESET = 3;
    private static final int WHAT_SWAP = 4;

    // Mask drawn over the frame
    private final BitmapDrawable mMask;

    // Fade animation
    private final FadeAnimator mFadeAnimator;

    // Main thread handler
    private final Handler mMainThreadHandler;
    // Render thread handler
    private final Handler mRenderThreadHandler;

    // Handler callback holding a weak reference to this drawable
    private final Callback mCallback = new Callback(this);


    // Flag identifies rendering started
    private volatile boolean mIsRunning = false;
    // Current descriptor
    private volatile long mGifDescriptor = NO_GIF_DESCRIPTOR;

    private final int mWidth;
    private final int mHeight;
    private final int mColor;

    private Rect mDrawingRect = new Rect();

    /**
     * Bitmap size is the expected size divided by inSampleSize with integer division, so 300x200
     * at 2 gives 150x100. mMainThreadHandler uses the looper of the thread that calls the
     * constructor.
     */
    public GifDrawable(final int expectedWidth, final int expectedHeight, final int sampleSize, final int basePositionInTimeline, final int color, final int inSampleSize, @Nullable final Looper looper, @Nullable final Bitmap mask, final int duration) {
        super(sampleSize, sampleSize, basePositionInTimeline);
        this.mColor = color;
        this.mWidth = expectedWidth / inSampleSize;
        this.mHeight = expectedHeight / inSampleSize;
        this.mFadeAnimator = new FadeAnimator(this, duration, false);
        this.mMainThreadHandler = new Handler(mCallback);
        this.mRenderThreadHandler = new Handler(looper == null ? Looper.getMainLooper() : looper, mCallback);
        this.mMask = (mask == null) ? null : new BitmapDrawable(mask, basePositionInTimeline);
    }

    public GifDrawable(final int expectedWidth, final int expectedHeight, final int basePositionInTimeline, final int color, final int inSampleSize, @Nullable final Looper looper, @Nullable final Bitmap mask, final int duration) {
        super(sampleSize, sampleSize, basePositionInTimeline);
        this.mColor = color;
        this.mWidth = expectedWidth / inSampleSize;
        this.mHeight = expectedHeight / inSampleSize;
        this.mFadeAnimator = new FadeAnimator(this, duration, false);
        this.mMainThreadHandler = new Handler(mCallback);
        this.mRenderThreadHandler = new Handler(looper == null ? Looper.getMainLooper() : looper, mCallback);
        this.mMask = (mask == null) ? null : new BitmapDrawable(mask, basePositionInTimeline);
    }

    private boolean hasContent() {
        return mGifDescriptor != NO_GIF_DESCRIPTOR;
    }

    // use for render view
    public final void setContent(final long descr, final boolean repeater) {
        // A zero descriptor only reports empty content to the fade animator; the current
        // descriptor and its messages are kept.
        if (descr == NO_GIF_DESCRIPTOR) {
            mFadeAnimator.onContentChanged(null, false);
        } else if (descr == mGifDescriptor) {
            if (mIsRunning) { // drop running state
                mIsRunning = false;
            }
            invalidateSelf();
            // The same descriptor continues from the next frame: a render message without arg1
            // goes to renderNextFrame rather than init.
            Message.obtain(mRenderThreadHandler, WHAT_RENDER_FRAME, descr).sendToTarget();
        } else {
            replaceContent(descr, repeater);
        }
    }

    public final void replaceContent(final long descr, final boolean repeater) {
        if (descr == mGifDescriptor) {
            return;
        }
        // close runs before the new descriptor is stored, so queued messages for the old one are
        // dropped and render-thread work for it fails its descriptor check.
        close();
        mGifDescriptor = descr;
        if (descr == NO_GIF_DESCRIPTOR) {
            return;
        }
        // arg1 == 1 requests initialization of the first frame
        Message.obtain(mRenderThreadHandler, WHAT_RENDER_FRAME, 1, 0, descr).sendToTarget();
    }

    @SuppressLint("NewApi")
    private static Bitmap createBitmap(final int width, final int height, final int color) {
        // Takes a bitmap from the Glide pool; frames are rendered into it in place, and it is
        // handed back to the pool when its result is not shown.
        final Bitmap result = GlideBitmapPool.getBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Tell the bitmap not to generate mipmaps, they are not needed for GIF frames.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            result.setHasMipMap(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            result.setPremultiplied(true);
        }
        // Mark the bitmap with transparency only for a transparent background color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            result.setHasAlpha(color == Color.TRANSPARENT);
        }
        return result;
    }

    @Override
    public final void close() {

        final long descr = mGifDescriptor;
        // Zeroed before the handlers are cleared, so a render step already under way on the other
        // thread fails its descriptor check.
        mGifDescriptor = NO_GIF_DESCRIPTOR;

        mRenderThreadHandler.removeCallbacksAndMessages(null);
        mMainThreadHandler.removeCallbacksAndMessages(null);
        super.close();
    }

    @Override
    public final void draw(@NonNull final Canvas canvas) {
        if (!hasContent()) {
            return;
        }
        super.draw(canvas);
        if (mMask != null) {
            mMask.draw(canvas);
        }
    }

    @Override
    public final void onBoundsChange(final Rect bounds) {
        if (mMask != null) {
            mMask.onBoundsChange(bounds);
        }
        super.onBoundsChange(bounds);
    }

    private void handleMessage(@NonNull final Message msg) {
        // Both handlers share one callback, so this runs on the render looper for
        // WHAT_RENDER_FRAME and on mMainThreadHandler's looper for message 10.
        switch (msg.what) {
            case WHAT_RENDER_FRAME: {
                // An arg1 of 1, sent by replaceContent, decodes the first frame into a new bitmap;
                // any other render message draws the next frame into the bitmap already set.
                if (msg.arg1 == 1) {
                    init((Long) msg.obj);
                } else {
                    renderNextFrame((Long) msg.obj);
                }
                break;
            }
            case 10: {
                // first frame rendered: {descriptor, bitmap}
                final Object[] objects = (Object[]) msg.obj;

                final Bitmap bitmap = (Bitmap) objects[1];
                final long descriptor = ((Long) objects[0]);

                // A result for a replaced descriptor goes back to the pool instead of being shown.
                if (mGifDescriptor != descriptor) {
                    GlideBitmapPool.putBitmap(bitmap);
                    break;
                }
                setBitmap(bitmap);
                // A frame due before the first bitmap was applied was skipped; resume rendering.
                if (!mRenderThreadHandler.hasMessages(WHAT_RENDER_FRAME)) {
                    // init has already queued the next frame, but renderNextFrame returns without
                    // rescheduling while getBitmap is null, so if that message ran first the loop
                    // would otherwise stay stopped.
                    Message.obtain(mRenderThreadHandler, WHAT_RENDER_FRAME, descriptor).sendToTarget();
                }
                break;
            }
            default: {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "Unknown message: " + msg);
                }
            }
        }
    }

    private void renderNextFrame(final long currentGifDescriptor) {
        // Renders the next frame in place into the shown bitmap. It stops when the descriptor has
        // changed or rendering failed.
        // A missing bitmap means the first frame is not applied yet; the main thread resumes then.
        final Bitmap bitmap = getBitmap();
        if (bitmap == null || mGifDescriptor != currentGifDescriptor || !render(currentGifDescriptor, bitmap)) {
            return;
        }

        // The drawable's bounds are shifted by the view's drawing rect, which includes its scroll
        // offsets; postInvalidate may be called from the render thread.
        final Rect rect = getBounds();
        View view = null;
        final Drawable.Callback callback = getCallback();
        if (callback != null && callback instanceof View) {
            view = (View) callback;
        }
        // Without a View callback the frame is still rendered, but no redraw is requested.
        if (view == null) {
            return;
        }

        view.getDrawingRect(mDrawingRect);
        view.postInvalidate(mDrawingRect.left + rect.left,
                mDrawingRect.top + rect.top,
                mDrawingRect.left + rect.right,
                mDrawingRect.top + rect.bottom
        );
    }

    private void init(final long currentGifDescriptor) {
        // descriptor changed?
        if (mGifDescriptor != currentGifDescriptor) {
            return;
        }

        // The descriptor is checked again after each slow step, the native reset and the bitmap
        // allocation, because close may run on another thread meanwhile.
        if (!GifInfoHandle.reset(currentGifDescriptor)) {
            return;
        }

        if (mGifDescriptor != currentGifDescriptor) {
            return;
        }

        final Bitmap result = createBitmap(mWidth, mHeight, mColor);
        
        if (mGifDescriptor != currentGifDescriptor) {
            return;
        }

        // A successful render has already queued the next frame; the bitmap then goes to
        // mMainThreadHandler as {descriptor, bitmap}.
        if (render(currentGifDescriptor, result)) {
            Message.obtain(mMainThreadHandler, 10, new Object[]{currentGifDescriptor, result}).sendToTarget();
        } else {
            // The new bitmap goes back to the pool on failure or when the descriptor is stale.
            GlideBitmapPool.putBitmap(result);
        }
    }

    private boolean render(final long currentGifDescriptor, @NonNull final Bitmap result) {
        final long delay = GifInfoHandle.renderFrame(currentGifDescriptor, result);
        // Native renderFrame returns the delay in milliseconds before the next frame, and -1 or
        // lower counts as failure; for example, 100 schedules the next render in 100 ms.
        final boolean rendered = (mGifDescriptor == currentGifDescriptor) && (delay > -1L);
        if (rendered) {
            // Removing pending render messages first keeps a single render loop per drawable.
            mRenderThreadHandler.removeMessages(WHAT_RENDER_FRAME);
            mRenderThreadHandler.sendMessageDelayed(Message.obtain(mRenderThreadHandler, WHAT_RENDER_FRAME, currentGifDescriptor), delay);
        }
        return rendered;
    }

    /**
     * Holds the drawable weakly so queued messages do not keep it alive; returning true in every
     * case marks each message as handled, even after the drawable is collected.
     */
    private static final class Callback implements Handler.Callback {

        // Callback with weak reference to base class
        private final WeakReference<GifDrawable> mGifDrawable;

        Callback(final GifDrawable gifDrawable) {
            this.mGifDrawable = new WeakReference<>(gifDrawable);
        }

        @Override
        public final boolean handleMessage(final Message msg) {
            // take exists instance
            final GifDrawable gifDrawable = mGifDrawable.get();
            // destroyed
            if (gifDrawable == null) {
                return true;
            }
            // delegate message to base
            gifDrawable.handleMessage(msg);
            return true;
        }
    }
}
