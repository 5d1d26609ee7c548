/*
 * Keeps a persistent key store of trusted certificates in the app's files directory. It turns that
 * store into an SSL socket factory and an X509 trust manager, which HttpClient applies to OkHttp.
 * Builder opens or creates the store and builds the first factory. insertCertificate and
 * deleteCertificate change one entry, write the whole store back to the file and rebuild the
 * factory. The results go into two static volatile fields, so readers see the latest successful
 * rebuild from any instance; a per-host map gives the URL from which a host's certificate can be
 * downloaded again.
 */
package com.galnevik.internal.common.netclient;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.internal.Util;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepClassMembers
public final class CertificateStorage {

    private static final String TAG = "CertificateCache";

    private static final String DEFAULT_HASH_ALGORITHM = "MD5";
    private static final String DEFAULT_KEYSTORE_FILE_NAME = "keystore";
    private static final String DEFAULT_KEYSTORE_FILE_PASS = "12345678";
    private static final String DEFAULT_KEYSTORE_TYPE = KeyStore.getDefaultType();
    private static final String DEFAULT_CERTIFICATE_TYPE = "X.509";
    private static final String DEFAULT_TRUST_MANAGEMENT_ALGORITHM = TrustManagerFactory.getDefaultAlgorithm();
    private static final String DEFAULT_SSL_PROTOCOL = "TLS";

    /**
     * Base 36, so digest-derived names use only the digits 0 to 9 and the letters a to z.
     */
    private static final int RADIX = Character.MAX_RADIX;

    /**
     * One MessageDigest is reused per algorithm name; digest() resets it, so each name is computed
     * from fresh state.
     */
    private final HashMap<String, MessageDigest> mMessageDigests = new HashMap<>();

    @NonNull
    private final KeyStore mKeyStore;
    @NonNull
    private final String mKeyStoreName;
    @NonNull
    private final String mKeyStorePass;
    @NonNull
    private final CertificateFactory mCertificateFactory;
    @NonNull
    private final File mKeyStoreFile;
    @NonNull
    private final String mSslProtocol;
    @NonNull
    private final String mHashAlgorithm;
    @NonNull
    private final ArrayMap<String, HttpUrl> mSslHostsMap;

    /**
     * Written only by updateSslSocketFactory, after both the trust manager factory and the SSL
     * context were built. HttpClient reads it when it rebuilds its OkHttp client.
     */
    static volatile SSLSocketFactory sSslSocketFactory;
    /**
     * The first X509TrustManager of the factory that produced sSslSocketFactory, or null if that
     * factory yielded none.
     */
    static volatile X509TrustManager sX509TrustManager;

    public CertificateStorage(@NonNull KeyStore keyStore,
                              @NonNull String keyStoreName, @NonNull String keyStorePass,
                              @NonNull CertificateFactory certificateFactory,
                              @NonNull File keyStoreFile,
                              @NonNull String sslProtocol,
                              @NonNull String hashAlgorithm,
                              @NonNull ArrayMap<String, HttpUrl> sslHostsMap) {

        mKeyStore = keyStore;
        mKeyStoreName = keyStoreName;
        mKeyStorePass = keyStorePass;
        mKeyStoreFile = keyStoreFile;
        mSslProtocol = sslProtocol;
        mHashAlgorithm = hashAlgorithm;
        mCertificateFactory = certificateFactory;
        mSslHostsMap = sslHostsMap;
    }

    @Nullable
    final HttpUrl getCertForHost(@NonNull String host) {
        return mSslHostsMap.get(host);
    }

    @NonNull
    private String generateFileName(@NonNull String fileName, @NonNull String hashAlgorithm) {

        if (TextUtils.isEmpty(hashAlgorithm)) {
            return String.valueOf(fileName.hashCode());
        }
        try {

            MessageDigest md = mMessageDigests.get(hashAlgorithm);
            if (md == null) {
                md = MessageDigest.getInstance(hashAlgorithm);
                mMessageDigests.put(hashAlgorithm, md);
            }

            md.update(fileName.getBytes());

            // BigInteger reads the bytes as two's complement, so a digest with its top bit set is
            // negative; abs keeps the name free of a minus sign.
            BigInteger bigInt = new BigInteger(md.digest());
            return bigInt.abs().toString(RADIX);

        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(fileName.hashCode());
        }
    }

    @VisibleForTesting
    private static boolean saveKeyStore(@NonNull String keyStoreName, @NonNull String keyStorePass,
                                        @NonNull File keyStoreFile,
                                        @NonNull KeyStore keyStore) {
        try {
            final OutputStream fileOutputStream = new BufferedOutputStream(new FileOutputStream(keyStoreFile), 1024);

            boolean result = false;
            try {
                keyStore.store(fileOutputStream, keyStorePass.toCharArray());
                result = true;
            } catch (Exception e) {
                Log.w(TAG, e);
            }

            Util.closeQuietly(fileOutputStream);
            return result;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    @VisibleForTesting
    @Nullable
    static KeyStore openKeyStore(@NonNull String keyStoreName, @NonNull String keyStorePass,
                                 @NonNull File keyStoreFile,
                                 @NonNull String keyStoreType) {
        InputStream fileInputStream;

        KeyStore keyStore = null;
        try {
            fileInputStream = new BufferedInputStream(new FileInputStream(keyStoreFile), 1024);
        } catch (FileNotFoundException e) {
            fileInputStream = null;
        }

        try {
            // Create store handle
            KeyStore loadedKeyStore = KeyStore.getInstance(keyStoreType);
            loadedKeyStore.load(fileInputStream, keyStorePass.toCharArray());
            keyStore = loadedKeyStore;
        } catch (Exception e) {
            Log.w(TAG, e);
        }

        // closeQuietly tolerates the null stream left by a missing file.
        Util.closeQuietly(fileInputStream);
        return keyStore;
    }

    @VisibleForTesting
    static boolean updateKeyStore(@NonNull String keyStoreName, @NonNull String keyStorePass,
                                  @NonNull File keyStoreFile,
                                  @NonNull KeyStore keyStore,
                                  @NonNull String sslProtocol) {
        return saveKeyStore(keyStoreName, keyStorePass, keyStoreFile, keyStore) && updateSslSocketFactory(sslProtocol, keyStore);
    }

    @VisibleForTesting
    static boolean updateSslSocketFactory(@NonNull String sslProtocol, @NonNull KeyStore keyStore) {
        boolean result = false;

        TrustManagerFactory trustManagerFactory = getTrustManagerFactory(keyStore);
        if (trustManagerFactory != null) {
            SSLContext sslContext = getSslContext(trustManagerFactory, sslProtocol);

            if (sslContext != null) {
                sSslSocketFactory = sslContext.getSocketFactory();
                sX509TrustManager = getFirstX509TrustManager(trustManagerFactory.getTrustManagers());
                result = true;
            }
        }
        return result;
    }

    private static X509TrustManager getFirstX509TrustManager(@NonNull TrustManager[] trustManagers) {
        X509TrustManager x509TrustManager = null;
        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                x509TrustManager = (X509TrustManager) trustManager;
                break;
            }
        }
        return x509TrustManager;
    }

    @Nullable
    private static TrustManagerFactory getTrustManagerFactory(@NonNull KeyStore x509keyStore) {
        TrustManagerFactory trustManagerFactory;
        try {
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(x509keyStore);
        } catch (GeneralSecurityException e) {
            Log.w(TAG, e);
            trustManagerFactory = null;
        }
        return trustManagerFactory;
    }

    @Nullable
    private static SSLContext getSslContext(@NonNull TrustManagerFactory trustManagerFactory,
                                            @NonNull String sslProtocol) {
        try {
            SSLContext sslContext = SSLContext.getInstance(sslProtocol);
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
            return sslContext;
        } catch (GeneralSecurityException e) {
            Log.w(TAG, e);
            return null;
        }
    }

    @VisibleForTesting
    static boolean insertCertificate(@NonNull CertificateFactory certificateFactory,
                                     @NonNull KeyStore keyStore, @NonNull String hostName,
                                     @NonNull String keyStoreName, @NonNull String keyStorePass,
                                     @NonNull File keyStoreFile,
                                     @NonNull String sslProtocol,
                                     @NonNull InputStream certificateBody) {
        try {
            Certificate certificate = certificateFactory.generateCertificate(certificateBody);
            keyStore.setCertificateEntry(hostName, certificate);
        } catch (GeneralSecurityException e) {
            Log.w(TAG, e);
            return false;
        }

        return updateKeyStore(keyStoreName, keyStorePass, keyStoreFile, keyStore, sslProtocol);
    }

    @VisibleForTesting
    static boolean deleteCertificate(@NonNull KeyStore keyStore, @NonNull String fileName,
                                     @NonNull String keyStoreName, @NonNull String keyStorePass,
                                     @NonNull File keyStoreFile,
                                     @NonNull String sslProtocol) {
        try {
            keyStore.deleteEntry(fileName);
        } catch (KeyStoreException e) {
            Log.w(TAG, e);
            return false;
        }

        return updateKeyStore(keyStoreName, keyStorePass, keyStoreFile, keyStore, sslProtocol);
    }

    @Nullable
    final String deleteCertificate(@NonNull String host) {
        String fileName = generateFileName(host, mHashAlgorithm);
        return deleteCertificate(mKeyStore, fileName, mKeyStoreName, mKeyStorePass, mKeyStoreFile, mSslProtocol) ?
                fileName : null;
    }

    /**
     * Reads the certificate from the response body stream; closing the response is left to the
     * caller.
     */
    final boolean loadCertificate(@NonNull String host, @NonNull Response response) {
        return insertCertificate(mCertificateFactory, mKeyStore, host, mKeyStoreName,
                mKeyStorePass, mKeyStoreFile, mSslProtocol, response.body().byteStream());
    }

    @Keep
    @KeepPublicProtectedClassMembers
    public static final class Builder {

        @NonNull
        private final Context mContext;

        private String mKeyStoreName = DEFAULT_KEYSTORE_FILE_NAME;
        private String mKeyStorePass = DEFAULT_KEYSTORE_FILE_PASS;
        private String mSslProtocol = DEFAULT_SSL_PROTOCOL;
        private String mKeyStoreType = DEFAULT_KEYSTORE_TYPE;
        private String mCertificateType = DEFAULT_CERTIFICATE_TYPE;
        private String mHashAlgorithm = DEFAULT_HASH_ALGORITHM;
        private String mThrustManagementAlgorithm = DEFAULT_TRUST_MANAGEMENT_ALGORITHM;

        private ArrayMap<String, HttpUrl> mSslHostsMap = new ArrayMap<>();

        public Builder(@NonNull Context context) {
            // Keeps only the application context, which build uses for its files directory.
            mContext = context.getApplicationContext();
        }

        public final Builder withKeyStoreName(@NonNull String name) {
            mKeyStoreName = name;
            return this;
        }

        public final Builder withKeyStorePass(@NonNull String pass) {
            mKeyStorePass = pass;
            return this;
        }

        public final Builder withKeyStoreType(@NonNull String type) {
            mKeyStoreType = type;
            return this;
        }

        public final Builder withCertificateType(@NonNull String type) {
            mCertificateType = type;
            return this;
        }

        public final Builder withHashAlgorithm(@NonNull String algorithm) {
            mHashAlgorithm = algorithm;
            return this;
        }

        public final Builder withThrustManagementAlgorithm(@NonNull String algorithm) {
            mThrustManagementAlgorithm = algorithm;
            return this;
        }

        public final Builder withSslProtocol(@NonNull String protocol) {
            mSslProtocol = protocol;
            return this;
        }

        public final Builder withHttpsHost(@NonNull String host, @NonNull String serverUrl) {
            // HttpUrl.parse yields null for a malformed URL and that null is stored, so the host
            // then behaves as if it had no download URL.
            mSslHostsMap.put(host, HttpUrl.parse(serverUrl));
            return this;
        }

        @Nullable
        final CertificateStorage build() {
            CertificateFactory certificateFactory = null;
            try {
                certificateFactory = CertificateFactory.getInstance(mCertificateType);
            } catch (CertificateException e) {
                Log.w(TAG, e);
            }

            if (certificateFactory == null) {
                return null;
            }

            // The file name joins the store name and the lower-cased type, so the default name
            // with a type of BKS gives keystore.bks.
            File keyStoreFile = new File(mContext.getFilesDir(),
                    mKeyStoreName + '.' + mKeyStoreType.toLowerCase(Locale.US));

            // A missing file is not an error here: openKeyStore returns an empty store, and
            // nothing is written until the first insert or delete.
            KeyStore keyStore = openKeyStore(mKeyStoreName, mKeyStorePass, keyStoreFile, mKeyStoreType);
            return keyStore != null && updateSslSocketFactory(mSslProtocol, keyStore) ?
                    new CertificateStorage(keyStore, mKeyStoreName, mKeyStorePass,
                            certificateFactory, keyStoreFile, mSslProtocol, mHashAlgorithm, mSslHostsMap) : null;
        }
    }
}
