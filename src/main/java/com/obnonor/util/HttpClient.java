package com.obnonor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Small blocking HTTP helpers. Every method returns null when the request throws or the server
 * answers with a status outside 2xx, so callers only need a null check.
 */
public class HttpClient {
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 20000;

    private HttpClient() {
    }

    /**
     * GETs the address and returns the body decoded as UTF-8.
     */
    public static String fetchString(String url) {
        return send("GET", url, null);
    }

    /**
     * POSTs the parameters as a UTF-8 form body and returns the response body.
     */
    public static String postString(String url, Map<String, String> params) {
        return send("POST", url, params);
    }

    /**
     * PUTs the parameters as a UTF-8 form body and returns the response body.
     */
    public static String putString(String url, Map<String, String> params) {
        return send("PUT", url, params);
    }

    /**
     * GETs the address and hands back the open body stream. The caller closes it.
     */
    public static InputStream getStream(String url) {
        HttpURLConnection connection = null;
        try {
            connection = open("GET", url);
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                connection.disconnect();
                return null;
            }
            return connection.getInputStream();
        } catch (IOException | RuntimeException e) {
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        }
    }

    private static String send(String method, String url, Map<String, String> params) {
        HttpURLConnection connection = null;
        try {
            connection = open(method, url);
            if (params != null) {
                byte[] body = encodeForm(params).getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                return new String(readAll(in), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String method, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestMethod(method);
        connection.setUseCaches(false);
        return connection;
    }

    /**
     * Joins the parameters as name=value pairs; a null value is sent as an empty one.
     */
    private static String encodeForm(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            String value = entry.getValue() == null ? "" : entry.getValue();
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
        }
        return form.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
