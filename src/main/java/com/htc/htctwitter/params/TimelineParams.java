/*
 * Holds timeline paging options read from a HashMap and written back by fillParams under the same
 * keys: count, since_id, max_id and include_entities. Unset values are count -1 and null ids, and
 * include_entities defaults to true.
 */
package com.htc.htctwitter.params;

import com.htc.sphere.operation.OperationParams;

import java.util.HashMap;

public class TimelineParams extends OperationParams {
	private int count = -1;
    private String sinceId = null;
    private String maxId = null;
    private boolean includeEntities = true;

    public TimelineParams() {
    }

    public TimelineParams(HashMap<String, Object> params) {
        super(params);
        if (params != null) {
            Object temp = params.get("count");
            if (temp != null) {
            	// Parsed from toString(), so 20 or "20" both give 20, while "abc" throws
            	// NumberFormatException.
            	count = Integer.parseInt(temp.toString());
            }
            temp = params.get("since_id");
            if (temp != null) {
            	// since_id and max_id are cast, so they must already be Strings.
            	sinceId = (String)temp;
            }
            temp = params.get("max_id");
            if (temp != null) {
            	maxId = (String)temp;
            }
            temp = params.get("include_entities");
            if (temp != null) {
            	// Only "true", in any letter case, gives true; any other supplied value, "yes"
            	// included, turns the default off.
            	includeEntities = Boolean.parseBoolean(temp.toString());
            }
        }
    }

    @Override
    protected void fillParams(HashMap<String, Object> params) {
        // count is written even when -1 and the ids even when null, so every key is always
        // present.
        params.put("count", count);
        params.put("since_id", sinceId);
        params.put("max_id", maxId);
        params.put("include_entities", includeEntities);
    }

    /**
     * gets count
     * 
     * @return count
     */
    public int getCount() {
        return count;
    }

    /**
     * sets count
     * 
     * @param count
     *            count
     */
    public void setCount(int count) {
        this.count = count;
    }
    
    
	/**
	 * gets since_id
	 * 
	 * @return since_id
	 */
    public String getSinceId() {
        return sinceId;
    }

	/**
	 * set since_id
	 * 
	 * @param sinceId
	 *            since_id
	 */
    public void setSinceId(String sinceId) {
        this.sinceId = sinceId;
    }

	/**
	 * gets max_id
	 * 
	 * @return max_id
	 */
    public String getMaxId() {
        return maxId;
    }

	/**
	 * set max_id
	 * 
	 * @param maxId
	 *            max_id
	 */
    public void setMaxId(String maxId) {
        this.maxId = maxId;
    }
    
	/**
	 * gets include_entities
	 * 
	 * @return include_entities
	 */
	public boolean isIncludeEntities() {
		return includeEntities;
	}

	/**
	 * set include_entities
	 * 
	 * @param includeEntities
	 *            include_entities
	 */
	public void setIncludeEntities(boolean includeEntities) {
		this.includeEntities = includeEntities;
	}
	

}
