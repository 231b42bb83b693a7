/*
 * Makes blocking HTTP or HTTPS requests through HttpURLConnection and returns the response body
 * decoded as UTF-8. Both public request methods go through one private request method: a null body
 * makes a GET, and a non-null body makes a POST with the given content type. Callers must compare
 * the result against the "timeout" and "error" sentinels before treating it as data. Because the
 * calls block on the network, they belong off the main thread. checkNwConnection separately
 * reports whether the active network is connected.
 */
package com.mimenia.mbuzzzglobal.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Blocking HTTP/HTTPS requests. Each returns the response body, or the literal "timeout" when the
 * server does not answer in time, or "error" on any other failure or a non-2xx status.
 */
public class HTTPOrHTTPSConnectAndStream {

    /**
     * Used as both the connect timeout and the per-read timeout, so a silent server yields
     * "timeout" after about 15 seconds in either phase.
     */
    private static final int TIMEOUT_MS = 15000;

    public String getJSONFeed(String url) {
        return request(url, null, null);
    }

    public String getJSONFeedByPostMethod(String url, String body, String contentType) {
        return request(url, body, contentType);
    }

    private String request(String url, String body, String contentType) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // setDoOutput must be set before getOutputStream is called, and the body must be fully
            // written and closed before the response code is read.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // Reading the status sends the request if it has not gone yet. Any status outside
            // 200..299, for example 404 or 500, returns "error" without reading the body.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                return "error";
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                content.write(buffer, 0, read);
            }
            in.close();
            return content.toString("UTF-8");
        } catch (SocketTimeoutException e) {
            return "timeout";
        } catch (IOException e) {
            Log.e("HTTPOrHTTPSConnectAndStream", "Request failed: " + url, e);
            return "error";
        } finally {
            // Runs on every path, including the early "error" return, so the connection is always
            // released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** True when a network is active and connected. */
    public static boolean checkNwConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which gives false
        // here.
        return ni != null && ni.isConnected();
    }
}
