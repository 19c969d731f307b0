/*
 * Builds, signs and sends one HTTP request and keeps its status and body for the caller. The
 * constructor fixes the method, target url and params. execute or upload then goes through open,
 * which signs and opens the connection, send for any body, and readResponse, each checking the
 * cancelled flag first. cancel may come from another thread, which is why connection and cancelled
 * are volatile. Any IOException becomes an OperationException, with code 1000 when cancelled and 1
 * otherwise.
 */
package com.htc.net.http;

import android.graphics.Bitmap;

import com.htc.htctwitter.oauth.OAuthSigner;
import com.htc.network.util.ConnectionUtil;
import com.htc.sphere.exception.OperationException;
import com.htc.sphere.operation.ParamSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * One OAuth-signed request to the Twitter API. The system property twitter.api.url, when set,
 * replaces the https://api.twitter.com base (for example with a loopback address).
 */
public class HttpRequest {
    private static final String API_BASE = "https://api.twitter.com";

    private final String method;
    private final String url;
    private final HashMap<String, String> params;
    private final ParamSource credentials;
    private volatile HttpURLConnection connection = null;
    private volatile boolean cancelled = false;
    private String response = null;
    private int responseCode = -1;

    public HttpRequest(String method, String url, HashMap<String, String> params, ParamSource credentials) {
        this.method = method;
        String base = System.getProperty("twitter.api.url");
        this.url = (base != null && url.startsWith(API_BASE)) ? base + url.substring(API_BASE.length()) : url;
        this.params = params;
        this.credentials = credentials;
    }

    /**
     * GET sends the params as the query string, any other method as a form body.
     */
    public void execute() throws OperationException {
        String query = ConnectionUtil.joinParams(params, "&", false);
        boolean get = "GET".equals(method);
        String target = url;
        if (get && query.length() > 0) {
            // A query already in the url is extended with & instead of starting a second ?.
            target += (url.indexOf('?') < 0 ? "?" : "&") + query;
        }
        try {
            // Both branches pass params for signing: as the query for GET, as the form body
            // otherwise.
            open(target, params);
            if (!get) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                send(query.getBytes("UTF-8"));
            }
            readResponse();
        } catch (IOException e) {
            fail(e);
        }
    }

    /**
     * Multipart POST: the params as form-data parts, then the bitmap as the part partName. The
     * multipart params are not signed (OAuth 1.0 signs only form-encoded bodies).
     */
    public void upload(Bitmap bitmap, String partName) throws OperationException {
        // The millisecond clock gives each request its own boundary string.
        String boundary = "----HttpRequest" + System.currentTimeMillis();
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(ConnectionUtil.toMultipartBody(params, boundary).getBytes("UTF-8"));
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + partName
                    + "\"; filename=\"image.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
            // JPEG at quality 90 is written straight into the body, between the part header and
            // the closing boundary.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, body);
            body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            // Signs with no params, so only the url's own query parameters enter the signature.
            open(url, null);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            send(body.toByteArray());
            readResponse();
        } catch (IOException e) {
            fail(e);
        }
    }

    /**
     * Stops the request: one not yet sent is never sent, one in flight is disconnected.
     */
    public void cancel() {
        cancelled = true;
        // Read once into a local, so a concurrent reset that nulls the field cannot slip in
        // between the check and the call.
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    public String getResponse() {
        return response;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Releases the connection.
     */
    public void reset() {
        // A second call does nothing, since the field is already null.
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    private void open(String target, HashMap<String, String> signedParams) throws IOException {
        if (cancelled) {
            throw new IOException("cancelled");
        }
        // Query parameters written into the url are signed with the others, and the url without
        // its query is the one signed.
        HashMap<String, String> all = new HashMap<String, String>();
        String signedUrl = url;
        int q = url.indexOf('?');
        if (q >= 0) {
            signedUrl = url.substring(0, q);
            for (String pair : url.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                // Pairs without = or with an empty name are skipped; a repeated name keeps its
                // last value.
                if (eq > 0) {
                    all.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
        }
        if (signedParams != null) {
            // A passed param overrides a url query parameter of the same name.
            all.putAll(signedParams);
        }
        String authorization = new OAuthSigner.ConfiguredSigner(credentials).buildAuthorization(all, method, signedUrl);
        // The connection opens on target, which for GET carries the params as its query, while the
        // signature uses the url without its query.
        connection = (HttpURLConnection) new URL(target).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", authorization);
    }

    private void send(byte[] body) throws IOException {
        if (cancelled) {
            throw new IOException("cancelled");
        }
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream out = connection.getOutputStream();
        out.write(body);
        out.close();
    }

    private void readResponse() throws IOException {
        if (cancelled) {
            throw new IOException("cancelled");
        }
        responseCode = connection.getResponseCode();
        // Status 400 and up reads the error stream; when there is no stream at all, the response
        // is an empty string.
        InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        response = in != null ? ConnectionUtil.readStream(in) : "";
    }

    private void fail(IOException e) throws OperationException {
        if (cancelled) {
            throw new OperationException(1000, "request cancelled");
        }
        throw new OperationException(1, e.toString());
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, "UTF-8");
    }
}
