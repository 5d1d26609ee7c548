package com.galnevik.sellanor.network;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Moves every request to the host of the last base URL set, keeping its path and query. Retrofit's
 * base is fixed when it is built, so this is how requests follow a host change.
 */
public class HostSelectionInterceptor implements Interceptor {

    /**
     * Set from the polling thread, read on OkHttp's threads. Null sends requests where they were
     * addressed.
     */
    private volatile HttpUrl host;

    /**
     * baseUrl is a full base such as URLOptionResolver.changeTunOpt() returns; only its scheme,
     * host and port are used, since both hosts serve the same path. An unparsable value clears the
     * host.
     */
    public void setHostBaseUrl(String baseUrl) {
        host = HttpUrl.parse(baseUrl);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl host = this.host;
        if (host != null) {
            HttpUrl url = request.url().newBuilder()
                    .scheme(host.scheme())
                    .host(host.host())
                    .port(host.port())
                    .build();
            request = request.newBuilder().url(url).build();
        }
        return chain.proceed(request);
    }
}
