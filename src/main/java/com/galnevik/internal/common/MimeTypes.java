package com.galnevik.internal.common;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class MimeTypes {
    /**
     * These private literals are compile-time constants, unlike the public values below, which
     * come from a method call.
     */
    private static final String WILDCARD =      "*";
    private static final String APPLICATION =   "application";
    private static final String AUDIO =         "audio";
    private static final String EXAMPLE =       "example";
    private static final String IMAGE =         "image";
    private static final String MESSAGE =       "message";
    private static final String MODEL =         "model";
    private static final String MULTIPART =     "multipart";
    private static final String TEXT =          "text";
    private static final String VIDEO =         "video";

    /**
     * Because these values come from a method call, they are not compile-time constants. They are
     * computed once at class initialisation, are not inlined into calling classes, and cannot be
     * used as switch case labels.
     */
    public static final String ANY =                        createMimeTypeConstant(WILDCARD, WILDCARD);
    public static final String ANY_APPLICATION =            createMimeTypeConstant(APPLICATION, WILDCARD);
    public static final String ANY_AUDIO =                  createMimeTypeConstant(AUDIO, WILDCARD);
    public static final String ANY_EXAMPLE =                createMimeTypeConstant(EXAMPLE, WILDCARD);
    public static final String ANY_IMAGE =                  createMimeTypeConstant(IMAGE, WILDCARD);
    public static final String ANY_MESSAGE =                createMimeTypeConstant(MESSAGE, WILDCARD);
    public static final String ANY_MODEL =                  createMimeTypeConstant(MODEL, WILDCARD);
    public static final String ANY_MULTIPART =              createMimeTypeConstant(MULTIPART, WILDCARD);
    public static final String ANY_TEXT =                   createMimeTypeConstant(TEXT, WILDCARD);
    public static final String ANY_VIDEO =                  createMimeTypeConstant(VIDEO, WILDCARD);
    /**
     * Concrete types pair a top-level name with a fixed subtype in exactly the same way.
     */
    public static final String APPLICATION_ZIP =            createMimeTypeConstant(APPLICATION, "zip");
    public static final String APPLICATION_JSON =           createMimeTypeConstant(APPLICATION, "json");
    public static final String AUDIO_MP4 =                  createMimeTypeConstant(AUDIO, "mp4");
    public static final String AUDIO_MPEG =                 createMimeTypeConstant(AUDIO, "mpeg");
    public static final String AUDIO_OGG =                  createMimeTypeConstant(AUDIO, "ogg");
    public static final String AUDIO_WEBM =                 createMimeTypeConstant(AUDIO, "webm");
    /**
     * Subtype names are passed exactly as given, including vendor and x- prefixed ones, with no
     * checking.
     */
    public static final String IMAGE_CRW =                  createMimeTypeConstant(IMAGE, "x-canon-crw");
    public static final String IMAGE_BMP =                  createMimeTypeConstant(IMAGE, "bmp");
    public static final String IMAGE_GIF =                  createMimeTypeConstant(IMAGE, "gif");
    public static final String IMAGE_ICO =                  createMimeTypeConstant(IMAGE, "vnd.microsoft.icon");
    public static final String IMAGE_JPEG =                 createMimeTypeConstant(IMAGE, "jpeg");
    public static final String IMAGE_PNG =                  createMimeTypeConstant(IMAGE, "png");
    public static final String TEXT_PLAIN =                 createMimeTypeConstant(TEXT, "plain");
    public static final String MULTIPART_FORM_DATA =        createMimeTypeConstant(MULTIPART, "form-data");

    /**
     * Throws even when reached through reflection, so no instance can exist.
     */
    private MimeTypes() {
        throw new AssertionError();
    }

    /**
     * Joins the two parts with a slash, so IMAGE and "png" give "image/png". Nothing is validated,
     * trimmed or lower-cased.
     */
    private static String createMimeTypeConstant(final String type, final String subType) {
        StringBuilder mimeType = new StringBuilder(type);
        mimeType.append('/');
        mimeType.append(subType);
        return mimeType.toString();
    }
}
