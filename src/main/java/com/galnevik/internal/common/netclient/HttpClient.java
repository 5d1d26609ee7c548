/*
 * Holds one process-wide OkHttp client that executes requests and recovers from certificate
 * failures on HTTPS. If the TLS handshake fails with a certificate error and a CertificateStorage
 * is set up, execute deletes the host's stored certificate and downloads a fresh one from the
 * host's registered URL. It then stores that certificate, rebuilds the OkHttp client with the
 * storage's current socket factory and retries once. The storage's factory reaches the OkHttp
 * client only through updateSslSocketFactory, which runs during that recovery; static helpers
 * check TCP and UDP reachability.
 */
package com.galnevik.internal.common.netclient;

import android.content.Context;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.Cache;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Util;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;

@Keep
@KeepPublicClassMembers
public final class HttpClient {

    private static final String TAG = "HttpClient";

    /**
     * Replaced rather than changed: setup and updateSslSocketFactory each swap in a new client
     * built from the current one.
     */
    private OkHttpClient mOkHttpClient = new OkHttpClient();

    /**
     * Null until setup with a storage builder succeeds; while it is null, certificate errors are
     * rethrown without recovery.
     */
    private CertificateStorage mCertificateStorage = null;

    private static volatile HttpClient sInstance;

    public final OkHttpClient.Builder newBuilder() {
        // The builder starts from the current client's settings; pass it back to setup to apply
        // the changes.
        return mOkHttpClient.newBuilder();
    }

    public final synchronized void setup(@NonNull OkHttpClient.Builder builder) {
        mOkHttpClient = builder.build();
    }

    public final synchronized void setup(@NonNull CertificateStorage.Builder builder) {
        // A failed build stores null, which turns certificate recovery off.
        mCertificateStorage = builder.build();
    }

    public static HttpClient getInstance() {

        HttpClient localInstance = sInstance;
        if (localInstance != null) {
            return localInstance;
        }

        synchronized (HttpClient.class) {
            if (sInstance == null) {
                sInstance = new HttpClient();
            }
        }

        return sInstance;
    }

    public static Cache createCache(@NonNull Context context, int sizeInMb) {
        long sizeInBytes = sizeInMb * 1024 * 1024;
        return new okhttp3.Cache(context.getCacheDir(), sizeInBytes);
    }

    private static void logHttpHeaders(String tag, Map<String, List<String>> headers, boolean isResponseHeaders) {

        String headersTitle = isResponseHeaders ? "ContentResponse" : "UriRequest";

        Log.println(Log.VERBOSE, "HTTP (" + tag + ")", " === " + headersTitle + " Headers: === ");

        for (Map.Entry<String, List<String>> pair : headers.entrySet()) {

            if (!TextUtils.isEmpty(pair.getKey())) {

                Log.println(Log.VERBOSE, "HTTP (" + tag + ")",
                        String.format(Locale.ENGLISH, "\t\t%s: %s", pair.getKey(), pair.getValue()));

            } else {
                Log.println(Log.VERBOSE, "HTTP (" + tag + ")",
                        String.format(Locale.ENGLISH, "\t\t%s", pair.getValue()));
            }
        }
    }

    private static void logHttpPostBody(String tag, String body) {

        Log.println(Log.VERBOSE, "HTTP (" + tag + ")", " === Post Body: === ");
        Log.println(Log.VERBOSE, "HTTP (" + tag + ")", "\t\t" + body);
    }


    private static void logHttpGeneral(String tag, String message, String method, int responseCode, String responseMessage, long durationMs) {

        // Only status 200 logs at INFO; any other code, for example 304, logs at WARN.
        int priority = (responseCode == 200) ? Log.INFO : Log.WARN;

        Log.println(priority, "HTTP (" + tag + ")",
                String.format(Locale.ENGLISH, "%s (%s %d-%s %dms)", message, method, responseCode, responseMessage, durationMs));
    }

    final synchronized Response execute(@NonNull Request request, @Nullable CancellationSignal cancellationSignal) throws IOException {

        Response response;
        String host = request.url().host();
        try {
            response = executeCall(request, cancellationSignal);
        } catch (Exception e) {
            if (request.isHttps()) {
                if (mCertificateStorage != null) {
                    do {
                        //Try recovery scheme if possible
                        if (!(e instanceof SSLHandshakeException)) {
                            break; // Exit do
                        }
                        if (!(e.getCause() instanceof java.security.cert.CertificateException)) {
                            break; // Exit do
                        }
                        if (mCertificateStorage == null) {
                            break; // Exit do
                        }

                        //Error with certificate database, remove certificate
                        mCertificateStorage.deleteCertificate(host);

                        HttpUrl certUrl = mCertificateStorage.getCertForHost(host);
                        // With no download URL, the client is still rebuilt from the storage's
                        // current factory before the original exception is rethrown.
                        if (certUrl == null) {
                            updateSslSocketFactory();
                            break; // Exit do
                        }

                        // Downloads the host's certificate with the current client; an exception
                        // here propagates in place of the original one.
                        response = executeCall(new Request.Builder().url(certUrl).build(), cancellationSignal);
                        try {
                            if (!mCertificateStorage.loadCertificate(host, response)) {
                                break; // Exit do;
                            }

                        } finally {
                            // Runs whether or not loading succeeded, so the client takes the
                            // storage's latest factory and the download response is closed.
                            updateSslSocketFactory();
                            Util.closeQuietly(response);
                        }
                        //Just call main request again
                        response = executeCall(request, cancellationSignal);

                        return response;
                    } while (false);
                }
            }

            throw e;
        }

        return response;
    }

    private Response executeCall(@NonNull Request request,
                                 @Nullable CancellationSignal cancellationSignal) throws IOException {

        return cancellationSignal != null ? new CancellableCall(mOkHttpClient.newCall(request), cancellationSignal).execute() :
                mOkHttpClient.newCall(request).execute();
    }

    private synchronized void updateSslSocketFactory() {
        // Applies the factory and trust manager last published by CertificateStorage and keeps
        // every other client setting.
        mOkHttpClient = mOkHttpClient.newBuilder()
                .sslSocketFactory(CertificateStorage.sSslSocketFactory,
                        CertificateStorage.sX509TrustManager)
                .build();
    }

    public static boolean isTCPHostAvailability(String host, int port, int timeout) {
        // The timeout is in milliseconds, and zero means waiting without limit; the socket is
        // closed whatever the outcome.
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeout);
            return true;
        } catch (IOException e) {
            Log.w(TAG, e);
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                Log.w(TAG, e);
            }
        }
    }

    /**
     * Checking UDP connection
     *
     * @param host UDP host
     * @param port UDP port
     * @return true if a UDP socket could be connected to the address
     */
    public static boolean isUDPHostAvailability(String host, int port) {
        // No datagram is sent: connecting a UDP socket only fixes its peer locally, so true does
        // not show that anything listens on the port.
        DatagramSocket ds = null;
        try {
            ds = new DatagramSocket();
            ds.connect(new InetSocketAddress(host, port));
            return true;
        } catch (SocketException e) {
            Log.w(TAG, e);
            return false;
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }

}
