/*
 * Holds one shared OkHttp client, built lazily, and sends JSON POSTs and plain GETs through it.
 * The client's TLS socket factory gets its key managers from a JKS keystore loaded from the
 * classpath. The three static setters must run before the first getInstance call, because initSSL
 * reads the certificate name and passwords only while the client is being built. Later changes
 * take effect only after destroy clears the client and the next getInstance rebuilds it.
 * postJsonToURL and getURL both go through getInstance, return the body as a string on a 2xx
 * status and throw IOException otherwise.
 */
package com.calvirio.intsmart.util;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.io.ClassPathResource;

public class HttpsClientWrap {
    private static final Logger log = LogManager.getLogger(HttpsClientWrap.class);
    /**
     * Volatile so that a thread which sees a non-null reference outside the lock in getInstance
     * also sees the fully built client; destroy resets it to null to force a rebuild on the next
     * call.
     */
    private static volatile OkHttpClient httpsClient = null;
    private static final String JSON_MEDIA_TYPE_PATTERN = "application/json; charset=%s";
    private static SSLSocketFactory sslSocketFactory;
    /**
     * Classpath path of the keystore that SSLUtils.loadKeyStore opens each time initSSL runs.
     */
    private static String CERTIFICATE_NAME = null;
    /**
     * Passed to KeyManagerFactory.init to unlock the private key entries, while STOREPASS below
     * opens the keystore itself.
     */
    private static String KEYPASS = null;
    private static String STOREPASS = null;

    public static void setCertificateName(String certificateName) {
        CERTIFICATE_NAME = certificateName;
    }

    public static void setKEYPASS(String KEYPASS) {
        HttpsClientWrap.KEYPASS = KEYPASS;
    }

    public static void setSTOREPASS(String STOREPASS) {
        HttpsClientWrap.STOREPASS = STOREPASS;
    }

    public static OkHttpClient getInstance() {
        return getInstance(0);
    }

    /**
     * Returns true when no client has been built yet or after destroy, and false once one exists.
     */
    public static boolean getStatus() {
        return httpsClient == null;
    }

    public static void destroy() {
        httpsClient = null;
    }

    /**
     * The timeout matters only for the call that actually builds the client; afterwards every call
     * returns the same instance whatever it passes, so getInstance(10) after getInstance() still
     * gets the 61-second client.
     */
    public static OkHttpClient getInstance(int timeout) {
        // double-check locking singleton pattern
        if (httpsClient == null) {
            synchronized (HttpsClientWrap.class) {
                if (httpsClient == null) {
                    try {
                        // Set ssl socket to authenticate certificate identity
                        initSSL();

                        // Zero, which the no-argument overload passes, selects the 61-second
                        // default; any other value goes to the builder as seconds.
                        if (timeout == 0) {
                            httpsClient = getHttpsClient(61);
                        } else {
                            httpsClient = getHttpsClient(timeout);
                        }
                    } catch (Exception e) {
                        // A build failure is only logged, so httpsClient stays null, this call
                        // returns null, and the next call tries to build again.
                        log.error("Create https sender error ", e);
                    }
                }
            }
        }

        return httpsClient;
    }

    // https case
    private static void initSSL() {
        try {
            // Errors are logged and swallowed, so sslSocketFactory keeps whatever it held before
            // (null on the first attempt) and getInstance goes on to getHttpsClient with that
            // value.
            sslSocketFactory = SSLUtils.createSSLSocketFactory(KEYPASS, STOREPASS);
        } catch (Exception e) {
            log.error("initSSL error", e);
        }
    }

    // https case
    private static OkHttpClient getHttpsClient(int timeout) {
        // The same number of seconds is used for the connect, read and write timeouts; server
        // certificates and hostnames are handled by HttpsTrustManager and TrustAllHostnameVerifier
        // below.
        return new OkHttpClient().newBuilder()
                .sslSocketFactory(sslSocketFactory, new HttpsTrustManager())
                .hostnameVerifier(new HttpsTrustManager.TrustAllHostnameVerifier())
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS).build();
    }

    public static String postJsonToURL(String url, String string, String charset) throws IOException {
        return postJsonToURL(url, string, charset, false);
    }

    /**
     * With gzip the payload, encoded in the given charset, is compressed and a Content-Encoding:
     * gzip header is added, while the Content-Type still names the charset, e.g. "UTF-8" gives
     * "application/json; charset=UTF-8".
     */
    public static String postJsonToURL(String url, String string, String charset, boolean gzip) throws IOException {
        byte[] bytes;
        if (gzip) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStream zipper = new GZIPOutputStream(baos);
            zipper.write(string.getBytes(charset));
            // Closing the gzip stream writes its trailer, so baos must be read only after this
            // line or the compressed data would be incomplete.
            zipper.close();
            bytes = baos.toByteArray();
        } else {
            bytes = string.getBytes(charset);
        }
        MediaType JSON = MediaType.parse(String.format(JSON_MEDIA_TYPE_PATTERN, charset));
        RequestBody body = RequestBody.create(JSON, bytes);
        Request request;
        if (gzip) {
            request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .header("Content-Encoding", "gzip")
                    .build();
        } else {
            request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
        }

        // execute blocks this thread until the response arrives or a timeout fixed when the client
        // was built expires.
        Response response = getInstance().newCall(request).execute();

        if (response.isSuccessful()) {
            return response.body().string();
        }
        // The log carries the original uncompressed text, not the bytes sent, so gzip requests
        // still log readable data.
        log.warn("Post JSON to url [{}] got unexpected code [{}] message [{}] DATA [{}]",
                url,
                response.code(),
                response.message(),
                string);
        // The failed response is closed before throwing so its connection is released; the status
        // appears only in the warning above, not in the exception text.
        response.close();
        throw new IOException("Post JSON to url got unexpected");
    }

    public static String getURL(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();

        Response response = getInstance().newCall(request).execute();

        if (response.isSuccessful()) {
            return response.body().string();
        }
        response.close();
        // code and message come from the status line already held in the Response, so reading them
        // after close still works.
        throw new IOException(
                String.format("get to url %s got unexpected code %d message %s", url, response.code(), response.message()));
    }

    static class SSLUtils {

        public static KeyStore loadKeyStore(String type, String password) throws Exception {
            // The path is resolved against the classpath root, and try-with-resources closes the
            // stream once KeyStore.load has read it.
            try(InputStream input = new ClassPathResource(CERTIFICATE_NAME).getInputStream()) {
                if (input == null) {
                    throw new FileNotFoundException("cannot find KeyStore file " + CERTIFICATE_NAME);
                }
                KeyStore ks = KeyStore.getInstance(type);
                // The store password opens the keystore; a wrong one makes load throw, which
                // reaches initSSL and is logged there.
                ks.load(input, password.toCharArray());
                return ks;
            }
        }

        public static SSLSocketFactory createSSLSocketFactory(String protocol, String algorithm, String provider,
                                                              String keyPassword, String keyStoreType, String storePassword) throws Exception {
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(algorithm, provider);
            KeyStore keyStore = loadKeyStore(keyStoreType, storePassword);
            // The key password unlocks the private key entries, so it can differ from the store
            // password used in loadKeyStore.
            keyManagerFactory.init(keyStore, keyPassword.toCharArray());

            TrustManager[] trustManagers = new TrustManager[] {new X509TrustManager() {

                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }};
            SSLContext sslContext = SSLContext.getInstance(protocol);
            // The keystore's key managers supply the client certificate during the handshake, and
            // the local trust managers above take the server side.
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, new SecureRandom());
            return sslContext.getSocketFactory();
        }

        public static SSLSocketFactory createSSLSocketFactory(String keyPassword, String storePassword) throws Exception {
            // Fixes TLS, the SunX509 key manager algorithm from the SunJSSE provider and the JKS
            // keystore format, so only the two passwords vary between calls.
            return createSSLSocketFactory("TLS", "SunX509", "SunJSSE", keyPassword, "JKS", storePassword);
        }

        public static HostnameVerifier createHostnameVerifier() {
            return (hostname, session) -> true;
        }
    }

    public static class HttpsTrustManager implements X509TrustManager {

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

        public static SSLSocketFactory createSSLSocketFactory() {
            SSLSocketFactory socketFactory = null;
            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                // Unlike SSLUtils, null key managers are passed, so this factory presents no
                // client certificate; on any exception the error is logged and null is returned.
                sc.init(null, new TrustManager[] {new HttpsTrustManager()}, new SecureRandom());
                socketFactory = sc.getSocketFactory();
            } catch (Exception e) {
                log.error("createSSLSocketFactory error", e);
            }
            return socketFactory;
        }

        public static class TrustAllHostnameVerifier implements HostnameVerifier {
            @Override
            public boolean verify(String hostname, SSLSession sslSession) {
                return true;
            }
        }
    }

}
