/*
 * Sends one JSON POST per call on a new background thread and reports the outcome through
 * ApiCallback on the main thread. post hands the payload to send, which opens the connection,
 * writes the body and reads the whole reply as a string. post then parses that reply and picks the
 * callback from its success flag. When ORIGIN_PROPERTY holds a value, send keeps only the path and
 * query of the given URL and puts that origin in front, which is how the tests reach a local stub
 * server.
 */
package com.dalvorix.staff;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * ApiClient — posts a JSON payload to the mobile attendance API off the main thread and answers
 * on the main thread.
 *
 * The server answers {"success": true, ...} or {"success": false, "message": ..., "error_code": ...}.
 * When the system property "staff.api.origin" is set (for example http://127.0.0.1:8080), every
 * request goes to that origin with the URL's own path.
 */
public class ApiClient {

    public static final String ORIGIN_PROPERTY = "staff.api.origin";

    /**
     * Exactly one of the two methods runs per post call, always on the main thread; errorCode is
     * null when no JSON reply was parsed or when the reply had no error_code.
     */
    public interface ApiCallback {
        void onSuccess(JSONObject response);
        void onError(String error, String errorCode);
    }

    public static void post(String url, JSONObject payload, ApiCallback callback) {
        // The handler is bound to the main looper, not the caller's looper, so callbacks land on
        // the UI thread whichever thread calls post.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            JSONObject response;
            try {
                response = new JSONObject(send(url, payload));
            } catch (Exception e) {
                // Connection failures, timeouts and a body that is not valid JSON all end here,
                // because parsing happens inside the try; the exception message is appended as it
                // is.
                String error = "Unable to reach the attendance server: " + e.getMessage();
                mainHandler.post(() -> callback.onError(error, null));
                return;
            }
            // A missing or non-boolean success field counts as a refusal, so only an explicit true
            // reaches onSuccess.
            if (response.optBoolean("success", false)) {
                mainHandler.post(() -> callback.onSuccess(response));
            } else {
                String error = response.optString("message", "The server refused the request.");
                String errorCode = response.optString("error_code", null);
                mainHandler.post(() -> callback.onError(error, errorCode));
            }
        }).start();
    }

    private static String send(String url, JSONObject payload) throws Exception {
        String origin = System.getProperty(ORIGIN_PROPERTY);
        URL target = origin == null || origin.isEmpty() ? new URL(url) : new URL(origin + new URL(url).getFile());

        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        try {
            connection.setRequestMethod("POST");
            // Connect and read each give up after 15 seconds, and the exception then reaches
            // onError through post.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                // The body must be written before getResponseCode, because asking for the status
                // sends the request.
                out.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }
            // A refusal may come with an HTTP error status and still carry the JSON answer.
            InputStream in = connection.getResponseCode() < 400
                    ? connection.getInputStream() : connection.getErrorStream();
            // getErrorStream can return null for an error status with no body; the status number
            // then becomes the error text.
            if (in == null) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            try (InputStream body = in) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int n; (n = body.read(chunk)) != -1; ) {
                    buffer.write(chunk, 0, n);
                }
                // Bytes are decoded only after all chunks are collected, so a multibyte character
                // split across two reads is not broken.
                return buffer.toString("UTF-8");
            }
        } finally {
            // Runs on every path, including a failed write or read.
            connection.disconnect();
        }
    }
}
