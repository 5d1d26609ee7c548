package com.galnevik.internal.baseui.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.nio.ByteBuffer;
import java.util.Map;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * This thread is passed frames from {@link android.hardware.Camera.PreviewCallback}
 * and invokes {@link Detector#receiveFrame(Frame)} on them.
 * A pending frame that has not been processed yet is replaced by a newer one, and its
 * buffer is handed back to the camera.
 */
@Keep
@KeepPublicProtectedClassMembers
final class FrameProcessingThread extends Thread implements Camera.PreviewCallback {
    private static final String PROCESSING_THREAD_NAME = "FrameProcessing-Thread";
    private static final String TAG = "FrameProcessingThread";
    /**
     * 19 is the lowest Android thread priority, so detection yields to UI and camera threads.
     */
    private static final int PROCESSING_THREAD_PRIORITY = 19;

    private final Object mLock = new Object();
    private final Detector<?> mDetector;
    private final Frame.Builder mFrameBuilder = new Frame.Builder();
    private final Camera mCamera;
    private final Camera.Parameters mParameters;
    /**
     * Frame timestamps are milliseconds since this thread was constructed.
     */
    private final long mStartTimeMillis = SystemClock.elapsedRealtime();


    // This lock guards all of the member variables below.
    private boolean mActive = true;
    // These pending variables hold the state associated with the new frame awaiting processing.
    private ByteBuffer mPendingFrameData = null;
    private long mPendingTimeMillis = 0;
    private int mPendingFrameId = 0;
    private int mFPSDivider = 0;
    private int mFrameCounter = 0;
    private Map<byte[], ByteBuffer> mBytesToByteBuffer;

    /**
     * Only the package constructor taking a detector and camera can be used; all others throw.
     */
    private FrameProcessingThread() {
        throw new AssertionError();
    }

    //Registers itself as the camera preview callback and starts processing right away
    FrameProcessingThread(Detector<?> detector, Camera camera, int rotation, Map<byte[], ByteBuffer> bytesToByteBuffer, int FPSDivider) {
        super(PROCESSING_THREAD_NAME);
        mFPSDivider = FPSDivider;
        mDetector = detector;
        mCamera = camera;
        // The callback is registered before the thread starts. Frames arriving earlier are only
        // queued under the lock until run() begins.
        mCamera.setPreviewCallbackWithBuffer(this);
        // Parameters are read once. Each frame uses this snapshot's preview size, so later
        // preview-size changes on the camera are not seen.
        mParameters = camera.getParameters();
        mFrameBuilder.setRotation(rotation);
        mBytesToByteBuffer = bytesToByteBuffer;
        setActive(true);
        start();
    }

    private FrameProcessingThread(Runnable runnable) {
        throw new AssertionError();
    }

    private FrameProcessingThread(Runnable runnable, String name) {
        throw new AssertionError();
    }

    private FrameProcessingThread(String name) {
        throw new AssertionError();
    }

    private FrameProcessingThread(ThreadGroup group, Runnable runnable) {
        throw new AssertionError();
    }

    private FrameProcessingThread(ThreadGroup group, Runnable runnable, String name) {
        throw new AssertionError();
    }

    private FrameProcessingThread(ThreadGroup group, Runnable runnable, String name, long stackSize) {
        throw new AssertionError();
    }

    private FrameProcessingThread(ThreadGroup group, String name) {
        throw new AssertionError();
    }

    @Override
    public final void run() {
        android.os.Process.setThreadPriority(PROCESSING_THREAD_PRIORITY);
        while (true) {
            Frame frame;
            ByteBuffer data;
            synchronized (mLock) {
                while (mActive && mPendingFrameData == null) {
                    //Wait for the next frame or for release
                    try {
                        mLock.wait();
                    } catch (InterruptedException e) {
                        Log.w(TAG, "Frame processing loop terminated.", e);
                        return;
                    }
                }
                if (!mActive) {
                    //If we invoke this code block, then the thread is being cleaned up after {@link #release()} is called.
                    return;
                }
                // Camera buffers are interpreted as NV21 at the snapshot preview size.
                final Camera.Size size = mParameters.getPreviewSize();
                frame = mFrameBuilder.setId(mPendingFrameId)
                        .setImageData(mPendingFrameData, size.width, size.height, ImageFormat.NV21)
                        .setTimestampMillis(mPendingTimeMillis)
                        .build();
                // The buffer is kept so it can be returned after detection. Clearing the pending
                // slot stops setNextFrame from returning it a second time.
                data = mPendingFrameData;
                mPendingFrameData = null;
            }
            try {
                // Run the detector, passing in the frame for processing.  The next pending frame
                // may be modified while running the detector on the current frame.
                mDetector.receiveFrame(frame);
            } catch (Throwable t) {
                Log.e(TAG, "CameraSourceException thrown from receiver.", t);
            } finally {
                // Hand the buffer back to the camera. Otherwise, this buffer is lost.
                mCamera.addCallbackBuffer(data.array());
            }
        }
    }

    @Override
    public final void onPreviewFrame(byte[] data, Camera camera) {
        // Frames are queued only while a detector exists and reports itself operational.
        if (mDetector != null && mDetector.isOperational()) {
            setNextFrame(data);
        }
    }

    /**
     * This method will be called with the most latest frame
     * (meaning previous frame is skipped in case if the processing is in progress)
     *
     * @param data Payload
     */
    private void setNextFrame(byte[] data) {
        synchronized (mLock) { //Entering the shared block
            // Only the newest frame is kept; an unprocessed older one is dropped.
            if (mPendingFrameData != null) {
                //Payload is not consumed by the processing thread yet, so the old frame is skipped.
                //Returning its buffer to the camera as fast as possible.
                mCamera.addCallbackBuffer(mPendingFrameData.array());
                mPendingFrameData = null;
            }
            // Only arrays registered in the buffer map can be wrapped; others are not queued.
            if (!mBytesToByteBuffer.containsKey(data)) {
                Log.d(TAG, "Skipping frame.  Could not find ByteBuffer associated with the image data from the camera.");
                return;
            }
            mPendingTimeMillis = SystemClock.elapsedRealtime() - mStartTimeMillis;
            mPendingFrameId++;
            mPendingFrameData = mBytesToByteBuffer.get(data);
            //Wake the processing thread only on every mFPSDivider-th frame
            if (mFPSDivider != 0) {
                mFrameCounter = (mFrameCounter + 1) % mFPSDivider;
                if (mFrameCounter != 0) {
                    return;
                }
            }
            mLock.notifyAll();
        }
    }

    private void setActive(boolean active) {
        synchronized (mLock) {
            // notifyAll wakes a waiting loop so it sees the new state; false makes run() return.
            mActive = active;
            mLock.notifyAll();
        }
    }

    final void release() {
        setActive(false);
        try {
            // Waits for any detector call in progress to finish before the preview callback is
            // removed.
            join();
        } catch (InterruptedException e) {
            Log.w(TAG, "Frame processing thread interrupted on release.");
        }
        mCamera.setPreviewCallbackWithBuffer(null);
    }
}
