/*
 * Checks that a stream begins with an expected byte signature and then replays those bytes, so
 * callers still read the stream from its start. The constructor consumes the signature into
 * mPeekBytes. Both read methods serve bytes from that array until mPeekBytesOffset reaches its
 * length, then pass through to the wrapped stream.
 */
package com.galnevik.internal.common.java;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class PeekableInputStream extends InputStream {

	private byte[] mPeekBytes;
	private int mPeekBytesOffset = 0;
	private final InputStream mInputStream;

	public PeekableInputStream(@NonNull final InputStream stream, @NonNull final byte[] peekBytes) throws IOException {
		this.mPeekBytes = new byte[peekBytes.length];
		// A short first read also fails, even if the stream would have delivered the rest on a
		// later call.
		if (stream.read(mPeekBytes) != mPeekBytes.length || !Arrays.equals(mPeekBytes, peekBytes)) {
			throw new IOException("Unexpected Content Body");
		}
		this.mInputStream = stream;
	}

	public PeekableInputStream(@NonNull final InputStream stream, int peekInt) throws IOException {
		this(stream, unpack(peekInt));
	}

	@Override
	public final int read() throws IOException {
		if (mPeekBytes.length - mPeekBytesOffset == 0) {
			return mInputStream.read();
		}

		final byte peekByte = mPeekBytes[mPeekBytesOffset];
		mPeekBytesOffset++;

		// Masking turns a signed byte such as -1 into 255, leaving -1 to mean end of stream.
		return peekByte & 0xFF;
	}

	@Override
	public int read(final byte[] buffer, final int offset, final int length) throws IOException {
		int numOfPeekBytes = readPeekBytes(buffer, offset, length);
		final int remainingBytes = length - numOfPeekBytes;

		if (remainingBytes == 0) {
			return length;
		}

		final int numOfStreamBytes = mInputStream.read(buffer, offset + numOfPeekBytes, remainingBytes);
		if (numOfStreamBytes == -1) {
			// End of stream is reported only if no peeked bytes were copied in this call.
			// Otherwise the peeked count is returned, for example 2 when 4 were requested and the
			// stream then ended.
			return numOfPeekBytes == 0 ? -1 : numOfPeekBytes;
		}

		return numOfPeekBytes + numOfStreamBytes;
	}

	private int readPeekBytes(final byte[] buffer, final int offset, final int length) {
		final int remainingPeekBytes = mPeekBytes.length - mPeekBytesOffset;

		if (remainingPeekBytes == 0) {
			return 0;
		}

		final int numOfBytesToCopy = Math.min(remainingPeekBytes, length);
		System.arraycopy(mPeekBytes, mPeekBytesOffset, buffer, offset, numOfBytesToCopy);
		mPeekBytesOffset += numOfBytesToCopy;
		return numOfBytesToCopy;
	}

	@Override
	public void close() throws IOException {
		mInputStream.close();
	}

	/**
	 * Splits the int most significant byte first, so 0x01020304 becomes {1, 2, 3, 4}.
	 */
	private static byte[] unpack(int bytes) {
		return new byte[]{
				(byte) (bytes >> 24),
				(byte) (bytes >> 16),
				(byte) (bytes >> 8),
				(byte) (bytes >> 0)
		};
	}

}
