/*
 * Static JNI bindings to the native GIF library, loaded once when the class is first initialised.
 * Each open method turns a source (a path, bytes, a direct buffer, a stream, or a file descriptor
 * with an offset) into a long handle. Every other method takes that handle as its first argument.
 * GifDrawable and GifCache in this package pass such handles to reset, renderFrame and free.
 */
package com.galnevik.internal.baseui.gif;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.Surface;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.nio.ByteBuffer;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class GifInfoHandle {

    private static final String LOG_FORMAT_LOAD_NATIVE_LIB_FAILED = "Load native library %s failed.";
    private static final String TAG = "gif";

    static {
        // A load failure is only logged at WARN, so class initialisation still succeeds, and the
        // first native call then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary(TAG);
        } catch (final UnsatisfiedLinkError unsatisfiedLinkError) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Can't load native library " + TAG, unsatisfiedLinkError);
            }
        }
    }

    /**
     * Each open method declares GifIOException for input that cannot be opened.
     */
    public static native long openFile(String path) throws GifIOException;

    public static native long openByteArray(byte[] bytes) throws GifIOException;

    public static native long openDirectByteBuffer(ByteBuffer buffer) throws GifIOException;

    public static native long openStream(InputStream stream) throws GifIOException;

    public static native long openFd(FileDescriptor fd, long offset) throws GifIOException;

    public static native void bindSurface(long gifInfo, Surface surface, long[] pixels);

    public static native int seekToFrame2(long gifInfo, int frameIndex, Bitmap bitmap);
    public static native void seekToFrame(long gifInfo, int frameIndex, Bitmap bitmap);

    public static native void seekToFrameGL(long gifInfo, int desiredIndex);
    public static native void seekToTime(long gifInfo, int desiredPos, Bitmap bitmap);

    public static native void startDecoderThread(long gifInfo);

    public static native void stopDecoderThread(long gifInfo);

    public static native void saveRemainder(long gifInfo);

    public static native long restoreRemainder(long gifInfo);

    /**
     * GifDrawable abandons first-frame setup when this returns false.
     */
    public static native boolean reset(long gifInfo);

    public static native void postUnbindSurface(long gifInfo);

    /**
     * As GifDrawable uses it, the result is the delay in milliseconds before the next frame, and
     * -1 or lower is treated as a failed render.
     */
    public static native long renderFrame(long gifInfo, Bitmap bitmap);

    /**
     * GifCache calls this when it evicts an entry.
     */
    public static native void free(long gifInfo);

    /**
     * The sample size is passed as a char, an unsigned 16-bit value in Java; setLoopCount takes
     * its count the same way.
     */
    public static native void setOptions(long gifInfo, char sampleSize, boolean isOpaque);

    public static native int getWidth(long gifInfo);

    public static native int getHeight(long gifInfo);

    public static native int getLoopCount(long gifInfo);

    public static native int getCurrentPosition(long gifInfo);

    public static native long getAllocationByteCount(long gifInfo);

    public static native long getMetadataByteCount(long gifInfo);

    public static native int getDuration(long gifInfo);

    public static native long getSourceLength(long gifInfo);

    public static native boolean isOpaque(long gifInfo);

    public static native String getComment(long gifInfo);

    public static native int getNumberOfFrames(long gifInfo);

    public static native int getFrameDuration(long gifInfo, int index);

    public static native int getCurrentFrameIndex(long gifInfo);

    public static native int getCurrentLoop(long gifInfo);

    public static native void setLoopCount(long gifInfo, char loopCount);

    public static native int getNativeErrorCode(long gifInfo);

    public static native boolean isAnimationCompleted(long gifInfo);

    public static native int restoreSavedState(long gifInfo, long[] tmp, Bitmap bitmap);

    public static native long[] getSavedState(long gifInfo);

    public static native void initTexImageDescriptor(long gifInfo);

    public static native void glTexImage2D(long gifInfo, int width, int height);

    public static native void glTexSubImage2D(long gifInfo, int width, int height);

    public static native void setSpeedFactor(long gifInfo, float factor);
}
