package com.htc.htctwitter.connector;

import android.graphics.Bitmap;

import com.htc.sphere.exception.OperationException;
import com.htc.sphere.operation.ParamSource;

import java.util.HashMap;

/**
 * The top level connector interface for fetching data
 */
public abstract class Connector {

    /**
     * fetch data from methods
     *
     * @param method The http method, such as GET or POST.
     * @param urlWithParams The url of the data to fetch
     * @param params The parameters of this http request.
     * @param paramSource The property to mark an itemId
     * @return the fetched data.
     * @throws OperationException the operation error
     */
    public abstract Object fetch(String method, String urlWithParams,
                                 HashMap<String, String> params, ParamSource paramSource)
            throws OperationException;

    /**
     * upload data to methods
     *
     * @param urlWithParams The url to upload to
     * @param params The parameters of this http request.
     * @param paramSource The property to mark an itemId
     * @param bitmap the sending bitmap to upload
     * @param fileName the sending file to upload
     * @return the response string.
     * @throws OperationException the operation error
     */
    public Object upload(String urlWithParams,
                         HashMap<String, String> params, ParamSource paramSource, Bitmap bitmap, String fileName)
            throws OperationException {
        // A subclass that does not override upload gets null here and sends nothing. Likewise,
        // cancel does nothing unless it is overridden.
        return null;
    }

    /**
     * cancel connection if it has
     *
     * @param itemId The connection ID to cancel
     */
    public void cancel(String itemId) {
    }

}
