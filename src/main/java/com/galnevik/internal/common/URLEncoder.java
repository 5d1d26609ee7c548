/*
 * Percent-encodes a string in a given charset, preferring a platform codec reached by reflection
 * and falling back to java.net.URLEncoder. Both reflective lookups run once, at class
 * initialisation.
 */
package com.galnevik.internal.common;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
@SuppressWarnings({"WeakerAccess", "unused"})
public final class URLEncoder {

	private final static String URI_CODEC_CLASS_NAME = "libcore.net.UriCodec";
	private final static String URI_CODEC_METHOD_NAME = "encode";
	private final static String URI_CODEC_FIELD_NAME = "ENCODER";
	private final static Class<?>[] URI_CODEC_METHOD_PARAMS = {String.class, Charset.class};

	private final static Class<?> URL_ENCODER_CLASS = java.net.URLEncoder.class;

	private final static Method ENCODE_METHOD = Reflection.getMethodForClass(
			URI_CODEC_CLASS_NAME,
			URI_CODEC_METHOD_NAME,
			URI_CODEC_METHOD_PARAMS
	);

	private final static Object ENCODER = Reflection.getStaticFieldOfClass(
			URL_ENCODER_CLASS,
			URI_CODEC_FIELD_NAME
	);

	public static String encode(String str, Charset charset) {
		// Both lookups must have yielded non-null values; any reflective failure falls through to
		// the standard encoder.
		if (ENCODER != null && ENCODE_METHOD != null) {
			try {
				return (String)ENCODE_METHOD.invoke(ENCODER, str, charset);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ignore) { }
		}
		try {
			// The standard encoder takes the charset's name, so charset must be non-null here; a
			// name it rejects leads to null being returned.
			return java.net.URLEncoder.encode(str, charset.name());
		} catch (UnsupportedEncodingException ignore) { }
		return null;
	}
}
