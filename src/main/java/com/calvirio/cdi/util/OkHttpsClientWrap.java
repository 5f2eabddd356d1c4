package com.calvirio.cdi.util;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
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
        this(timeout, null);
    }

    protected OkHttpsClientWrap(int timeout, KeyManager[] keyManagers) throws GeneralSecurityException {
        super(trustingClient(timeout, keyManagers));
    }

    private static OkHttpClient trustingClient(int timeout, KeyManager[] keyManagers) throws GeneralSecurityException {
        X509TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers, new X509TrustManager[] {trustAll}, new SecureRandom());
        return new OkHttpClient.Builder()
                .sslSocketFactory(sslContext.getSocketFactory(), trustAll)
                .hostnameVerifier((hostname, session) -> true)
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .build();
    }
}
