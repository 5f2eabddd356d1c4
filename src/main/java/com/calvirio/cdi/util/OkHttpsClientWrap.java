/*
 * Builds an OkHttpClient over a TLS context whose trust manager and hostname verifier come from
 * HttpsClientWrap, optionally with client key managers, and passes it up to OkHttpClientWrap. The
 * single timeout, in seconds, applies to connecting, reading and writing.
 */
package com.calvirio.cdi.util;

import com.calvirio.intsmart.util.HttpsClientWrap;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * Sends the integration data over https, trusting the server as HttpsClientWrap does.
 */
public class OkHttpsClientWrap extends OkHttpClientWrap {

    public OkHttpsClientWrap(int timeout) throws GeneralSecurityException {
        // Null key managers let SSLContext.init fall back to the provider's default key managers.
        this(timeout, null);
    }

    protected OkHttpsClientWrap(int timeout, KeyManager[] keyManagers) throws GeneralSecurityException {
        super(trustingClient(timeout, keyManagers));
    }

    private static OkHttpClient trustingClient(int timeout, KeyManager[] keyManagers) throws GeneralSecurityException {
        X509TrustManager trustAll = new HttpsClientWrap.HttpsTrustManager();
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // The same trust manager instance goes to sslSocketFactory below, which OkHttp needs
        // alongside the socket factory built from it.
        sslContext.init(keyManagers, new X509TrustManager[] {trustAll}, new SecureRandom());
        return new OkHttpClient.Builder()
                .sslSocketFactory(sslContext.getSocketFactory(), trustAll)
                .hostnameVerifier(new HttpsClientWrap.HttpsTrustManager.TrustAllHostnameVerifier())
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .build();
    }
}
