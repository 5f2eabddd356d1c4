/*
 * Runs blocking HTTP GETs and JSON POSTs through one OkHttpClient and returns the response body
 * decoded with the caller's charset. The public constructor takes its client from
 * HttpClientWrap.getInstance(timeout); subclasses supply their own through the protected
 * constructor. Any status outside 2xx becomes an IOException.
 */
package com.calvirio.cdi.util;

import com.calvirio.intsmart.util.HttpClientWrap;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the integration data over http.
 */
public class OkHttpClientWrap {

    protected final OkHttpClient client;

    public OkHttpClientWrap(int timeout) {
        this(HttpClientWrap.getInstance(timeout));
    }

    protected OkHttpClientWrap(OkHttpClient client) {
        this.client = client;
    }

    public String getUrl(String url, String charset) throws IOException {
        return execute(new Request.Builder().url(url).build(), charset);
    }

    public String postJsonToURL(String url, String data, String charset) throws IOException {
        MediaType json = MediaType.parse("application/json; charset=" + charset);
        // The body is encoded in the charset the Content-Type header names; an unknown charset
        // name throws UnsupportedEncodingException.
        return execute(new Request.Builder().url(url).post(RequestBody.create(json, data.getBytes(charset))).build(), charset);
    }

    private String execute(Request request, String charset) throws IOException {
        // Try-with-resources closes the response and releases its connection, also when the status
        // check throws.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException(String.format("%s %s got unexpected code %d", request.method(), request.url(), response.code()));
            }
            return new String(response.body().bytes(), charset);
        }
    }
}
