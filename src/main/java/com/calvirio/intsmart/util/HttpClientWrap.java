/*
 * Keeps one lazily built, shared OkHttpClient and sends blocking JSON POST and plain GET requests
 * through it. A 2xx response returns its body as text; any other status closes the response and
 * throws an IOException. getInstance creates the client once with double-checked locking on a
 * volatile field, and destroy clears it so the next call builds a new one.
 */
package com.calvirio.intsmart.util;

import com.calvirio.cdi.util.OkHttpsClientWrap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpClientWrap {
    private static final Logger log = LogManager.getLogger(HttpClientWrap.class);
    /**
     * Volatile so a thread that skips the lock in getInstance sees a fully built client.
     */
    private static volatile OkHttpClient httpClient = null;
    private static final String JSON_MEDIA_TYPE_PATTERN = "application/json; charset=%s";

    public static OkHttpClient getInstance() {
        return getInstance(0);
    }

    /**
     * Returns true when no client exists yet, or after destroy.
     */
    public static boolean getStatus() {
        return httpClient == null;
    }

    /**
     * The timeout only affects the first build: 0 becomes 61 seconds for read, connect and write.
     * Later calls return the existing client and ignore the argument. If building throws, the
     * error is logged and null is returned.
     */
    public static OkHttpClient getInstance(int timeout) {
        if (httpClient == null) {
            // Double-checked: the second null test inside the lock stops two threads that both
            // passed the first test from each building a client.
            synchronized (OkHttpsClientWrap.class) {
                if (httpClient == null)
                    try {
                        if (timeout == 0) {
                            httpClient = getHttpClient(61);
                        } else {
                            httpClient = getHttpClient(timeout);
                        }
                    } catch (Exception e) {
                        log.error("Create http sender error ", e);
                    }
            }
        }
        return httpClient;
    }

    private HttpClientWrap() {
    }

    public static void destroy() {
        httpClient = null;
    }

    private static OkHttpClient getHttpClient(int timeout) {
        return new OkHttpClient.Builder()
                .readTimeout(timeout, TimeUnit.SECONDS)
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Sends the body uncompressed.
     */
    public static String postJsonToURL(String url, String string, String charset) throws IOException {
        return postJsonToURL(url, string, charset, false);
    }
    /**
     * Encodes the text in the given charset, compresses it when gzip is true, and posts it with a
     * JSON media type naming that charset. For example charset "UTF-8" gives "application/json;
     * charset=UTF-8". The compressed request also carries a Content-Encoding: gzip header.
     */
    public static String postJsonToURL(String url, String string, String charset, boolean gzip) throws IOException {
        byte[] bytes;
        if (gzip) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStream zipper = new GZIPOutputStream(baos);
            zipper.write(string.getBytes(charset));
            // The GZIP stream must be closed before reading the buffer, since closing writes the
            // remaining compressed data and trailer.
            zipper.close();
            bytes = baos.toByteArray();
        } else {
            bytes = string.getBytes(charset);
        }

        MediaType JSON = MediaType.parse(String.format(JSON_MEDIA_TYPE_PATTERN, charset));
        RequestBody body = RequestBody.create(JSON, bytes);
        Request request;
        if (gzip) {
            request = new Request.Builder().url(url).post(body).header("Content-Encoding", "gzip").build();
        } else {
            request = new Request.Builder().url(url).post(body).build();
        }
        // Executes synchronously on the calling thread, using the shared client with its default
        // timeout if none exists yet.
        Response response = getInstance().newCall(request).execute();
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            response.close();
            // The message includes the URL, the status code and the full request body text that
            // was sent.
            throw new IOException(String.format("Post JSON to url %s got unexpected code %d DATA %s", url, response.code(), string));
        }
    }

    /**
     * Blocking GET that returns the body text on a 2xx status; otherwise it closes the response
     * and throws with the status code and message.
     */
    public static String getURL(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        Response response = getInstance().newCall(request).execute();
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            response.close();
            throw new IOException(String.format("get to url %s got unexpected code %s message %s", url, response.code(), response.message()));
        }
    }
}
