package com.galnevik.internal.common;

/**
 * The resume/pause/destroy steps of a component's life.
 */
public interface LifeCycleCallbacks {

    void onResume();

    void onPause();

    void onDestroy();
}
