package com.htc.htctwitter.method;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.htc.htctwitter.model.ApiException;
import com.htc.sphere.exception.OperationException;
import com.htc.sphere.operation.NetworkOperation;
import com.htc.sphere.operation.OperationParams;
import com.htc.sphere.operation.ParamSource;
import com.htc.sphere.parser.ResponseParser;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * The operation adapter responsible for communicating with the {@link TwitterLibDispatcher}.
 *
 */
public abstract class TwitterOperationAdapter extends NetworkOperation
{
    /**
     * Keeps a runner that is already set and otherwise uses the shared dispatcher, so all
     * operations built with a context share one dispatcher while it is alive.
     */
    public TwitterOperationAdapter(Context context, ParamSource ps, OperationParams pm) {
        super(ps, pm);

        if (getRunner() == null) {
        	setRunner(getDispatcher(context));
        }
	}

    /**
     * Held weakly so the dispatcher can be collected once no operation holds it; getDispatcher
     * then builds a new one from the next context passed in.
     */
    private static WeakReference<TwitterLibDispatcher> dispatcherRef;
    
    /**
	 * Returns the shared TwitterLibDispatcher, creating a new one when the previous one was collected.
	 * @return An instance of TwitterLibDispatcher.
	 */
    public static synchronized TwitterLibDispatcher getDispatcher(Context context) {
    	
    	TwitterLibDispatcher dispatcher = null;
    	if (dispatcherRef != null) {
    		dispatcher = dispatcherRef.get();
    	}
    	// Covers both the first call and a dispatcher that has been collected since.
    	if(dispatcher == null){
    		dispatcher =  new TwitterLibDispatcher(context);
            dispatcherRef = new WeakReference<TwitterLibDispatcher>(dispatcher);
    	}

        return dispatcher;
    }

    @Override
    public void execute() throws ApiException {
        // Plain execute always asks for SSL.
        executeOperation(true);
    }

    public void executeOperation(boolean isEnableSSL) throws ApiException{

        // The runner is asked for the concrete subclass's simple name, so renaming a subclass
        // changes the operation it runs.
        String operation = getClass().getSimpleName();

        // If the params are null, then we are in the case of an empty parameter set.
        HashMap<String, Object> hashParams = null;
        if (getParams() != null){
        	hashParams = getParams().buildMap();
        }else{
        	hashParams = new HashMap<String, Object>();
        }
        
        // Set the HTTPS enable flag
        hashParams.put("enablessl", isEnableSSL);  
        
        // Add the additional params, if any.
        @SuppressWarnings("unchecked")
        HashMap <String, Object> [] array = 
            new HashMap[] {hashParams, getExtraParams() != null ? getExtraParams().buildParams() : null, };

        // Prepare the values and run the operation
        Message msg = getRunner().runOperation(operation, array);

        // Convert the resulting info into the response params
        setResultCode(msg.what);

        // Code 1 is the only success path; any other code becomes an ApiException built from the
        // message.
        if (msg.what == 1) {
        	String respstring = (String) msg.obj;
            try {
				onResult(ResponseParser.parse(respstring));
	        }catch(OperationException ex){
	            throw new ApiException(ex);
	        } catch(Exception ex){
	            // Other parse failures become code 6; with a null message the text reads "null".
	            throw new ApiException(6, ex.getMessage() + "");		            	
	        }
        } else {        	
        	if (msg.obj != null) {
                Log.e("TwitterOperationAdapter", msg.obj.toString());        		
        	}
        	
            throw new ApiException(msg); // Contains the associated error codes.
        }
    }

   
   
}
