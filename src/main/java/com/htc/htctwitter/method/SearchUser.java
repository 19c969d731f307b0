/*
 * User search: a query string sits in SearchUsersParams, and a JSON array result is turned into
 * TwitterUser objects one element at a time. The list starts empty and is built with no context,
 * client or params.
 */
package com.htc.htctwitter.method;

import com.htc.htctwitter.model.TwitterUser;
import com.htc.sphere.exception.OperationException;
import com.htc.sphere.json.JsonArray;
import com.htc.sphere.json.JsonObject;
import com.htc.sphere.operation.OperationParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchUser extends TwitterOperationAdapter {

	private List<TwitterUser> users = new ArrayList<TwitterUser>();

	public List<TwitterUser> getUsers() {
		return this.users;
	}
	
	@Override
	protected void onResult(Object result) throws OperationException {
		if(result instanceof JsonArray) {
			JsonArray array = (JsonArray)result;
			int size = array.length();
			// Appends to users instead of replacing it, so a second array result adds to the users
			// from the first.
			for(int i = 0; i < size; i++) {
				JsonObject object = array.getObject(i);
				TwitterUser user = new TwitterUser(object, null);
				this.users.add(user);
			}
		}
	}

	protected SearchUser() {
		super(null, null, null);
	}
	
	public static class SearchUsersParams extends OperationParams {

		private String query = null;
		
		public SearchUsersParams() {
			super();
		}

		public SearchUsersParams(HashMap<String, Object> _keys) {
			super(_keys);
			if(_keys != null) {
				// A value under q that is not a String throws ClassCastException.
				Object query = _keys.get("q");
				if(query != null)
					this.query = (String) query;
			}
		}

		public String getQuery() {
			return this.query;
		}

		@Override
		protected void fillParams(HashMap<String, Object> _keys) {
			_keys.put("q", this.query);
		}
		
	}
}
