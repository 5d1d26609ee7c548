/*
 * Background thread that checks network connectivity once and reports the result as a Message. The
 * message goes through a BufferedHandler, which holds messages while the caller is paused and
 * releases them on onResume. The constructor starts the thread at once. onPause and onResume
 * switch buffering on and off, and close interrupts the thread and discards the handler with any
 * queued messages. A report is sent only if the thread is not interrupted at either check and the
 * handler is still set.
 */
package com.galnevik.sellanor.gui;

import android.os.Handler;
import android.os.Message;

import com.galnevik.sellanor.Application;

import java.io.Closeable;
import java.util.Objects;

final class CheckInternetConnection extends Thread implements Closeable {

    private static final String THREAD_NAME = "CheckConnectionThread";

    /**
     * Volatile so that run, on the worker thread, sees the null written by close on another
     * thread.
     */
    private volatile BufferedHandler mBufferedHandler;

    /**
     * Creates a new thread, used to check for internet access
     * @param callbacks how the data is handled when the thread is complete
     */
    public CheckInternetConnection(
            final Handler.Callback callbacks
    ) {
        super(THREAD_NAME);
        Objects.requireNonNull(callbacks, "Callbacks cannot be a null");
        // Handler(Callback) binds to the constructing thread's Looper, so the callback runs on
        // that thread, not on the worker; this constructor needs a thread with a Looper.
        this.mBufferedHandler = new BufferedHandler(callbacks);
        // The handler field is assigned before start, so run always sees it unless close has
        // already cleared it.
        this.start();
    }

    /**
     * Private, so instances come only from the public constructor, which always sets a handler and
     * starts the thread.
     */
    private CheckInternetConnection(final String name) {
        super(name);
    }

    private CheckInternetConnection(final Runnable runnable) {
        super(runnable);
    }

    private CheckInternetConnection(final Runnable runnable, final String name) {
        super(runnable, name);
    }

    private CheckInternetConnection(final ThreadGroup group, final Runnable runnable) {
        super(group, runnable);
    }

    private CheckInternetConnection(final ThreadGroup group, final String name) {
        super(group, name);
    }

    private CheckInternetConnection(final ThreadGroup group, final Runnable runnable, final String name) {
        super(group, runnable, name);
    }

    private CheckInternetConnection(final ThreadGroup group, final Runnable runnable, final String name, final long stackSize) {
        super(group, runnable, name, stackSize);
    }

    /**
     * Call this method during resumption states
     */
    final void onResume() {

        // After close the handler is null, and pause or resume does nothing.
        if(null == this.mBufferedHandler) {
            return;
        }

        this.mBufferedHandler.onResume();
    }

    /**
     * Call this method during pause states
     */
    final void onPause() {

        if(null == this.mBufferedHandler) {
            return;
        }

        this.mBufferedHandler.onPause();
    }

    @Override
    public final void close() {

        if(null == this.mBufferedHandler) {
            return;
        }

        // Sets the flag that run checks before and after the connectivity test, so closing before
        // either check stops the message from being sent.
        this.interrupt();

        // Drops any messages still buffered from a paused period.
        this.mBufferedHandler.onDestroy();
        this.mBufferedHandler = null;
    }

    @Override
    public final void run() {

        if(Thread.currentThread().isInterrupted()) {
            return;
        }

        final boolean hasConnection = Connectivity.isConnected(Application.getContext());
        if(Thread.currentThread().isInterrupted()) {
            return;
        }

        // A local copy keeps close from nulling the field between the check and the send.
        final BufferedHandler handler = this.mBufferedHandler;
        // sendToTarget goes through BufferedHandler.dispatchMessage, so a result arriving while
        // paused is queued until onResume.
        if(null != handler) {
            // message what: 0 when connected, 1 otherwise
            Message.obtain(handler, hasConnection ? MainFragment.ON_CONNECTION_AVAILABLE : MainFragment.ON_CONNECTION_UNAVAILABLE).sendToTarget();
        }
    }
}
