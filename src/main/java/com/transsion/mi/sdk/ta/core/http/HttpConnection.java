/*
 * Sends one GET or POST over HttpsURLConnection and turns the status and body into a
 * TaHttpResponse. get and doPost both go through request. It sets 15 s connect and read timeouts,
 * writes a UTF-8 JSON body for POST, reads the success stream or the error stream depending on the
 * status, and always disconnects. A non-2xx status comes back as data; only I/O failures are
 * thrown.
 */
package com.transsion.mi.sdk.ta.core.http;

import com.transsion.mi.sdk.ta.core.bean.TaHttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * Plain HTTPS requests to the gateway. Every HTTP answer becomes a TaHttpResponse; I/O failures
 * are thrown to the caller.
 */
public class HttpConnection {

    private static final int TIMEOUT_MS = 15000;

    public static TaHttpResponse get(String url) throws IOException {
        return request(url, "GET", null);
    }

    public static TaHttpResponse doPost(String url, String body) throws IOException {
        return request(url, "POST", body);
    }

    private static TaHttpResponse request(String url, String method, String body) throws IOException {
        // The cast throws ClassCastException when the URL is not https.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Only doPost passes a body; GET leaves output off and sends no request body.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            TaHttpResponse response = new TaHttpResponse();
            // getResponseCode sends the request and blocks until the headers arrive or a timeout
            // throws.
            response.httpCode = connection.getResponseCode();
            response.isSuccess = response.httpCode >= 200 && response.httpCode < 300;
            // For 4xx and 5xx answers the body is in the error stream, which can be null; read
            // turns null into an empty string.
            response.responseContent = read(response.isSuccess ? connection.getInputStream() : connection.getErrorStream());
            return response;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        // The try closes the stream once it is fully read, and reads go through a 4 KiB buffer
        // until -1 marks the end.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
