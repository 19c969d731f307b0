/*
 * Base for one remote call that a subclass defines only by handling its result. execute names the
 * call by the concrete class's simple name and hands a runner two parameter maps. It treats a
 * reply whose what is 1 as success and passes reply.obj to onResult. Any other reply becomes an
 * OperationException. setRunner must be called before execute.
 */
package com.htc.sphere.operation;

import android.os.Message;
import android.util.Log;

import com.htc.sphere.exception.OperationException;

import java.util.HashMap;

public abstract class NetworkOperation {    

    
    protected abstract void onResult(Object result) throws OperationException;
    
    protected OperationParams params;
    protected ParamSource extraParams;
    protected int resultCode;
    protected OperationRunner runner;
    
    
    public NetworkOperation(ParamSource extraParams, OperationParams params) {
        this.params = params;
        this.extraParams = extraParams;
    }

    public void setRunner(OperationRunner runner) {
        this.runner = runner;
    }
    
    /**
     * runner must already be set. The array passed on holds the operation map (with "debug") first
     * and the string-only extras second, and each is empty when its source is null.
     */
    public void execute() throws OperationException {
        String opName = this.getClass().getSimpleName();
        //run operation and create result message
        @SuppressWarnings({ "rawtypes", "unchecked" })
        Message msg = runner.runOperation(opName, new HashMap[] {    
                this.params != null ? params.buildMap() : new HashMap<String, Object>(),
                this.extraParams != null ? extraParams.buildParams() : new HashMap<String, String>()
        });
        // Stored before the check, so resultCode also holds the failing value when an exception is
        // thrown.
        resultCode = msg.what;

        Log.d("SocialNetworkOperation","what "+msg.what);
        if ( msg.what != 1 ) {
            Log.d("SocialNetworkOperation","msg.obj "+msg.obj);
            // The exception takes its code from msg.arg1 and its cause from msg.obj.
            throw new OperationException(msg); 
        }
        
        onResult(msg.obj);
    }
    

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    
    public OperationRunner getRunner() {
        return runner;
    }

    public ParamSource getExtraParams() {
        return extraParams;
    }

    public OperationParams getParams() {
        return params;
    }

}
