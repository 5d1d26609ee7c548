/*
 * Opens a URL through HttpRequest and exposes the response body as a BufferedSourceInputStream
 * whose available() reports the body's declared length. Only a 200 response yields a stream, and
 * that response stays open until the stream is closed.
 */
package com.galnevik.internal.common.java;

import android.support.annotation.NonNull;

import com.galnevik.internal.common.netclient.HttpRequest;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Response;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class ResponseInputStream extends BufferedSourceInputStream {

	private final Response mResponse;

	ResponseInputStream(@NonNull final Response response) {
		// OkHttp reports contentLength as -1 when the length is unknown, and that value then comes
		// back from available().
		super(response.body().source(), response.body().contentLength());
		mResponse = response;
	}

	@Override
	public final void close() {
		// Also closes BufferedSource.
		mResponse.close();
	}

	@NonNull
	public static ResponseInputStream fromUrl(@NonNull final String url, final boolean forceRefresh) throws IOException {
		final CacheControl.Builder cacheControlBuilder = new CacheControl.Builder();

		if (forceRefresh) {
			cacheControlBuilder.maxAge(0, TimeUnit.SECONDS);
		} else {
			cacheControlBuilder.noCache();
		}

		final HttpRequest request = (HttpRequest) new HttpRequest(url).cacheControl(cacheControlBuilder.build());
		final Response response = request.execute();

		final int responseCode = response.code();
		// Any other code, including other 2xx codes, closes the response before throwing, since no
		// stream will own it.
		if (responseCode != 200) {
			response.close();
			throw new IOException("Image request failed with response code " + responseCode);
		}

		return new ResponseInputStream(response);
	}
}
