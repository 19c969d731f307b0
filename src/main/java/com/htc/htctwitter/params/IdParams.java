package com.htc.htctwitter.params;

import com.htc.sphere.operation.OperationParams;

import java.util.HashMap;

/**
 * Params for operations which need an ID
 */
public class IdParams extends OperationParams {
    protected String id = null;

    /**
     * init params
     */
    public IdParams() {
    }

    /**
     * init params
     * @param params
     */
    public IdParams(HashMap<String, Object> params) {
        super(params);
        // A null map leaves id null. The value under "id" must be a String, or the cast throws
        // ClassCastException.
        if (params != null) {
            Object temp = params.get("id");
            if (temp != null) {
                id = (String)temp;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.htc.sphere.operation.OperationParams#fillParams(java.util.HashMap)
     */
    @Override
    protected void fillParams(HashMap<String, Object> params) {
        // The "id" key is written even when id is null.
        params.put("id", id);
    }

    /**
     * get ID
     * @return ID
     */
    public String getId() {
        return id;
    }

}
