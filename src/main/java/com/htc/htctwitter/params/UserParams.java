/*
 * Names a user by screen name, user id string or both, read from "screen_name" and "user_id" and
 * written back by fillParams. Neither is required, but the constructor casts, so supplied values
 * must be Strings.
 */
package com.htc.htctwitter.params;

import com.htc.sphere.operation.OperationParams;

import java.util.HashMap;

public class UserParams extends OperationParams {
	private String screenName = null;
    private String userId = null;

    public UserParams() {
    }

    public UserParams(HashMap<String, Object> params) {
        super(params);
        if (params != null) {
            Object temp = params.get("screen_name");
            if (temp != null) {
            	screenName = (String)temp;
            }
            temp = params.get("user_id");
            if (temp != null) {
            	userId = (String)temp;
            }
        }
    }

    @Override
    protected void fillParams(HashMap<String, Object> params) {
        // Both keys are always written, holding null when unset.
        params.put("screen_name", screenName);
        params.put("user_id", userId);
    }

	/**
	 * gets screen_name
	 * 
	 * @return screen_name
	 */
    public String getScreenName() {
        return screenName;
    }

	/**
	 * set screen_name
	 * 
	 * @param screenName
	 *            screen_name
	 */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }
    
	/**
	 * gets user_id
	 * 
	 * @return user_id
	 */
    public String getUserId() {
        return userId;
    }

	/**
	 * set user_id
	 * 
	 * @param userId
	 *            user_id
	 */
    public void setUserId(String userId) {
        this.userId = userId;
    }
	

}
