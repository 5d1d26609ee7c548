package com.galnevik.sellanor.gui;

import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * This class is used as temporary storage for activity communications
 * the data holds within, until the activities can handle them via receive
 */
public final class BufferedHandler extends Handler {
    /**
     * Non-null means paused, and messages are held here; null means they are dispatched at once.
     * It starts non-null, so messages are buffered until the first onResume.
     */
    private Queue<Message> mQueue = new LinkedList<>();

    public BufferedHandler(
            final Callback callback
    ) {
        super(callback);
    }

    /**
     * Dequeue stored callback events
     */
    public final void onResume() {

        Message m;

        // Replays held messages in arrival order, then switches to direct dispatch.
        while ((null != this.mQueue) && (null != (m = this.mQueue.poll()))) {
            super.dispatchMessage(m);
        }

        this.mQueue = null;
    }

    /**
     * Queue callback events
     */
    public final void onPause() {

        // Already paused; the existing queue and its messages are kept.
        if(null != this.mQueue) {
            return;
        }

        this.mQueue = new LinkedBlockingQueue<>();
    }

    public final void onDestroy() {

        if(null == this.mQueue) {
            return;
        }
        // Held messages are dropped, not delivered.
        this.mQueue.clear();
        this.mQueue = null;
    }

    /**
     * If the activity is paused, then enqueue messages
     * @param m message
     */
    @Override
    public void dispatchMessage(Message m) {

        if(null != this.mQueue) {
            this.mQueue.offer(m);

        } else {
            super.dispatchMessage(m);
        }
    }
}
