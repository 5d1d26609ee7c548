/*
 * Adapts an Okio BufferedSource to the InputStream API, forwarding reads, skips and mark calls to
 * the source's own stream view while letting available() report a caller-supplied length. The
 * factories wrap a file or another stream in a buffered Okio source. The file factory passes the
 * file's length, and the one-argument stream factory leaves the length unset. Closing closes the
 * underlying source rather than the derived view.
 */
package com.galnevik.internal.common.java;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.internal.Util;

import okio.BufferedSource;
import okio.Okio;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public class BufferedSourceInputStream extends InputStream {

	/**
	 * True when no length was given, so available() asks the wrapped stream instead of returning
	 * mContentLength.
	 */
	private final boolean mDefaultMode;
	private final long mContentLength;
	private final InputStream mInputStream;
	private final BufferedSource mBufferedSource;

	public BufferedSourceInputStream(@NonNull final BufferedSource source) {
		this(source, -1, true);
	}

	public BufferedSourceInputStream(@NonNull final BufferedSource source, final long length) {
		this(source, length, false);
	}

	private BufferedSourceInputStream(@NonNull final BufferedSource source, final long length, final boolean defaultMode) {
		mBufferedSource = source;
		// All reads go through this view, but close() closes mBufferedSource itself, which the
		// view reads from.
		mInputStream = mBufferedSource.inputStream();
		mContentLength = length;
		mDefaultMode = defaultMode;
	}

	@Override
	public final int available() throws IOException {
		// With a known length the same full length is reported on every call, not the bytes left.
		// For example, a 5000-byte file still reports 5000 after 1000 bytes are read.
		return mDefaultMode ? mInputStream.available() : (int) mContentLength;
	}

	@Override
	public void close() {
		// closeQuietly swallows any IOException, so this override declares none.
		Util.closeQuietly(mBufferedSource);
	}

	@Override
	public final void mark(final int readLimit) {
		mInputStream.mark(readLimit);
	}

	@Override
	public final int read() throws IOException {
		return mInputStream.read();
	}

	@Override
	public final int read(@NonNull final byte[] buffer) throws IOException {
		return mInputStream.read(buffer);
	}

	@Override
	public final int read(@NonNull final byte[] buffer, final int offset, final int count) throws IOException {
		return mInputStream.read(buffer, offset, count);
	}

	@Override
	public final void reset() throws IOException {
		mInputStream.reset();
	}

	@Override
	public final long skip(long byteCount) throws IOException {
		return mInputStream.skip(byteCount);
	}

	@Override
	public final boolean markSupported() {
		return mInputStream.markSupported();
	}

	@NonNull
	public static BufferedSourceInputStream fromFile(@NonNull final File file) throws FileNotFoundException {
		return new BufferedSourceInputStream(Okio.buffer(Okio.source(file)), file.length());
	}

	@NonNull
	public static BufferedSourceInputStream fromStream(@NonNull final InputStream stream) {
		return new BufferedSourceInputStream(Okio.buffer(Okio.source(stream)));
	}

	@NonNull
	public static BufferedSourceInputStream fromStream(@NonNull final InputStream stream, final long length) {
		return new BufferedSourceInputStream(Okio.buffer(Okio.source(stream)), length);
	}
}
