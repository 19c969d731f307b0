/*
 * Offers OperationException's three constructor forms under the model package: an error code with
 * a message, a Message, or a wrapped exception.
 */
package com.htc.htctwitter.model;

import android.os.Message;

import com.htc.sphere.exception.OperationException;

public class ApiException extends OperationException{

    public ApiException(int errorCode, String message){
        super(errorCode, message);
    }

    public ApiException(Message message){
        super(message);
    }

    public ApiException(Exception ex){
        super(ex);
    }

}
