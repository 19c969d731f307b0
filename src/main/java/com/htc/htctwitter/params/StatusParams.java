/*
 * Holds the text and optional Location for a status operation, read from a HashMap under "status"
 * and "location" and written back by fillParams under the same keys. The constructor casts, so
 * those values must be a String and a Location, and fillParams writes both keys even when null.
 */
package com.htc.htctwitter.params;

import android.location.Location;

import com.htc.sphere.operation.OperationParams;

import java.util.HashMap;

/**
 * Params for status operations
 */
public class StatusParams extends OperationParams {

    private String status = null;
    private Location location = null;

    public StatusParams() {
    }

    public StatusParams(HashMap<String, Object> params) {
        super(params);
        if (params != null) {
            Object temp = params.get("status");
            if (temp != null) {
                this.status = (String)temp;
            }
            temp = params.get("location");
            if (temp != null) {
                this.location = (Location)temp;
            }
        }
    }

    @Override
    protected void fillParams(HashMap<String, Object> params) {
        params.put("status", status);
        params.put("location", location);
    }

    /**
     * Get the status.
     * @return The status.
     */
    public String getStatus() {
        return this.status;
    }

    /**
     * Get the location.
     *
     * @return The location.
     */
    public Location getLocation() {
        return this.location;
    }
}
