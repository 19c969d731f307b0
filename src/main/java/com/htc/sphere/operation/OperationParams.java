/*
 * Builds the object-valued parameter map for an operation, which always holds a "debug" flag plus
 * whatever a subclass adds.
 */
package com.htc.sphere.operation;

import java.util.HashMap;

public abstract class OperationParams {

    protected boolean debugEnabled = false;

    protected abstract void fillParams(HashMap<String,Object> params);

    public OperationParams() {
    }
    
    public OperationParams(HashMap<String,Object> params) {
        if ( params != null ) {
            Object debug = params.get("debug");
            if ( debug != null ) {
                // The flag stays false when the map is null or has no "debug" key.
                debugEnabled = (Boolean) debug;
            }
        }
    }
    
    public HashMap<String,Object> buildMap() {
        HashMap<String, Object> ret = new HashMap<String, Object>();
        ret.put("debug", debugEnabled);
        // Runs after "debug" is put, so a subclass may overwrite it.
        fillParams(ret);
        return ret;
    }

}
