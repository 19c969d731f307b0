/*
 * Carries out the Connector calls over HttpRequest. fetch runs one request and turns HTTP 401 and
 * 404 into OperationException, while upload POSTs a bitmap or file and returns the response text.
 * A static ConcurrentHashMap shared by every instance maps an item id to its running upload, so
 * cancel, called from another thread, can abort it. Entries are added only in doUpload and removed
 * either by cancel or when the upload ends, so fetch requests cannot be cancelled this way.
 */
package com.htc.htctwitter.connector;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.htc.net.http.HttpRequest;
import com.htc.sphere.exception.OperationException;
import com.htc.sphere.operation.ParamSource;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class TwitterConnector extends Connector {
    /**
     * Pending request hash map.
     */
    private static ConcurrentHashMap<String, HttpRequest> pendingRequests = new ConcurrentHashMap<String, HttpRequest>();

    @Override
    public Object fetch(String method, String urlWithParams,
                        HashMap params, ParamSource paramSource) throws OperationException {
        return doFetch(method, urlWithParams, params, paramSource);
    }

    @Override
    public Object upload(String urlWithParams,
            HashMap params, ParamSource ps, Bitmap bitmap, String fileName)
            throws OperationException {
        return doUpload(urlWithParams, params, ps, bitmap, fileName);
    }

    @Override
    public void cancel(String itemId) {
        Log.d("TwitterURLConnector","cancel Operation");
        Log.d("TwitterURLConnector","itemId: "+itemId);
        // An empty id, or one with no running upload, is ignored.
        if (!TextUtils.isEmpty(itemId) && pendingRequests.containsKey(itemId)) {
            Log.d("TwitterURLConnector","contain item");
            HttpRequest proxy = pendingRequests.get(itemId);
            // Removing the entry first makes the later remove in doUpload's finally block a no-op.
            pendingRequests.remove(itemId);
            if (proxy != null) {
                Log.d("TwitterURLConnector","cancel Proxy");
                proxy.cancel();
            }
        }
    }

    /**
     * do fetch data
     *
     * @param methodName
     * @param urlString
     * @param params
     * @param paramSource
     * @return response string
     * @throws OperationException
     */
    public String doFetch(String methodName, String urlString,
                          HashMap<String, String> params, ParamSource paramSource)
            throws OperationException {

        HttpRequest httpProxy = new HttpRequest(methodName, urlString, params, paramSource);
        httpProxy.execute();
        String response = httpProxy.getResponse();
        int responseCode = httpProxy.getResponseCode();

        // Response text and code are read before reset() is called.
        httpProxy.reset();

        // 401 keeps its code so TokenExpiry.isTokenExpired can match it through getCode(); 404 is
        // raised with code 1; every other status, 500 included, returns the body as a normal
        // result.
        if (responseCode == 401) {
            throw new OperationException(401, response);
        } else if (responseCode == 404) {
            throw new OperationException(1, response);
        } else {
            return response;
        }
    }

    public String doUpload(String urlString,
                           HashMap<String, String> params, ParamSource paramSource, Bitmap bitmap, String fileName)
            throws OperationException {

        HttpRequest httpProxy = new HttpRequest("POST", urlString, params, paramSource);

        String itemId = null;
        // params must not be null; item_id is used as the registration key and then removed from
        // params.
        if (params.containsKey("item_id")) {
            itemId = params.get("item_id").toString();
            // The request is registered before the upload starts, so a cancel arriving during
            // upload() finds it; a second upload with the same id replaces the first entry.
            pendingRequests.put(itemId, httpProxy);
            params.remove("item_id");
        }

        String response;
        try {
            httpProxy.upload(bitmap, fileName);
            response = httpProxy.getResponse();
        } finally {
            httpProxy.reset();

            // The request is deregistered once upload returns or fails, so a later cancel with
            // this id does nothing.
            if (!TextUtils.isEmpty(itemId)) {
                pendingRequests.remove(itemId);
            }
        }

        return response;
    }
}
