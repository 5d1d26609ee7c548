package com.galnevik.internal.baseui.gif;

import java.io.IOException;

import proguard.annotation.Keep;

/**
 * Thrown by {@link GifInfoHandle}'s natives (JNI ThrowNew, hence the String constructor) when a GIF
 * can't be opened.
 */
@Keep
public class GifIOException extends IOException {

    public GifIOException(String message) {
        super(message);
    }
}
