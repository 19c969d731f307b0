/*
 * Looks up users by id, screen name, email or phone. The setters fill LookupUsersParams, while
 * setLookupLists keeps three caller lists outside the params. onResult picks a parser by result
 * shape. A JSON array is parsed straight into users. A JSON object is matched against those lists
 * through TwitterUser.lookupUsers.
 */
package com.htc.htctwitter.method;

import android.content.Context;

import com.htc.htctwitter.model.TwitterUser;
import com.htc.sphere.exception.OperationException;
import com.htc.sphere.json.JsonArray;
import com.htc.sphere.json.JsonObject;
import com.htc.sphere.operation.OperationParams;
import com.htc.sphere.operation.ParamSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LookupUsers extends TwitterOperationAdapter {

	private LookupUsersParams lookupParams = null;
	
	/**
	 * Held by reference from setLookupLists and only consulted when an object result is parsed.
	 * They are never written into the params.
	 */
	private ArrayList<String> screenNames = null;
	private ArrayList<String> emails = null;
	private ArrayList<String> phones = null;
	/**
	 * Starts empty, and a result of any other shape keeps the last list.
	 */
	private List<TwitterUser> users = new ArrayList<TwitterUser>();
	
	public LookupUsers(Context ctx, ParamSource client) {
		super(ctx, client, new LookupUsersParams());
		this.lookupParams = (LookupUsersParams) this.getParams();
	}

	public List<TwitterUser> getUsers() {
		return this.users;
	}

	@Override
	protected void onResult(Object result) throws OperationException {
		if(result instanceof JsonArray) {
			this.users = TwitterUser.parseList((JsonArray)result);
		}else if(result instanceof JsonObject) {
			// Uses whatever lists are set when the result arrives. Each one is null if
			// setLookupLists was never called.
			this.users = TwitterUser.lookupUsers((JsonObject) result, this.screenNames, this.emails, this.phones);
		}
	}

	public void setUserId(String userId) {
		this.lookupParams.setUserId(userId);
	}

	public void setLookupLists(ArrayList<String> screenNames,
			ArrayList<String> emails, ArrayList<String> phones) {
		this.screenNames = screenNames;
		this.emails = emails;
		this.phones = phones;
	}

	public void setMapFlag(boolean mapFlag) {
		this.lookupParams.setMapFlag(mapFlag);
	}

	public void setScreenName(String screenName) {
		this.lookupParams.setScreenName(screenName);
	}

	public void setEmail(String email) {
		this.lookupParams.setEmail(email);
	}

	public void setPhone(String phone) {
		this.lookupParams.setPhone(phone);
	}

	public static class LookupUsersParams extends OperationParams {
		
		private String userId = null;
		private String screenName = null;
		private String email = null;
		private String phone = null;
		private boolean mapFlag = false;
		
		public LookupUsersParams() {
			super();
		}

		public LookupUsersParams(HashMap<String, Object> _keys) {
			super(_keys);
			if(_keys != null) {
				Object userId = _keys.get("user_id");
				if(userId != null)
					this.userId = (String) userId;
				
				Object screenName = _keys.get("screen_name");
				if(screenName != null)
					this.screenName = (String) screenName;
				
				Object email = _keys.get("email");
				if(email != null)
					this.email = (String) email;
				
				Object phone = _keys.get("phone");
				if(phone != null)
					this.phone = (String) phone;
				
				// fillParams stores the map flag as a Boolean, so its text true or false parses
				// back unchanged. Any text other than a case-insensitive true reads as false.
				Object mapFlag = _keys.get("map");
				if(mapFlag != null) {
					String source = mapFlag.toString();
					this.mapFlag = Boolean.parseBoolean(source);
				}
			}
		}

		public String getUserId() {
			return this.userId;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}

		@Override
		protected void fillParams(HashMap<String, Object> _keys) {
			// Every key is written, null ones included, so the map constructor finds all five
			// names it reads.
			_keys.put("user_id", this.userId);
			_keys.put("screen_name", this.screenName);
			_keys.put("email", this.email);
			_keys.put("phone", this.phone);
			_keys.put("map", Boolean.valueOf(this.mapFlag));
		}

		public void setMapFlag(boolean mapFlag) {
			this.mapFlag = mapFlag;
		}

		public String getScreenName() {
			return this.screenName;
		}

		public void setScreenName(String screenName) {
			this.screenName = screenName;
		}

		public String getEmail() {
			return this.email;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public String getPhone() {
			return this.phone;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}

		public boolean isMapFlag() {
			return this.mapFlag;
		}
		
	}
}
