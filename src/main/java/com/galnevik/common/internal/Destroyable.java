/*
 * Declares one no-argument callback, onDestroy, that implementing types must supply.
 */
package com.galnevik.common.internal;

public interface Destroyable {

    void onDestroy();
}
