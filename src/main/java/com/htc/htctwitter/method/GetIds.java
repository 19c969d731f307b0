/*
 * Fetches a list of ids. Callers set a user and a type, which defaults to friends, into
 * FriendIdsParams. When a JSON object result arrives, its ids array is copied element by element
 * into a String array read through getIds.
 */
package com.htc.htctwitter.method;

import android.content.Context;

import com.htc.sphere.json.JsonArray;
import com.htc.sphere.json.JsonObject;
import com.htc.sphere.operation.OperationParams;
import com.htc.sphere.operation.ParamSource;

import java.util.HashMap;

public class GetIds extends TwitterOperationAdapter {

	private FriendIdsParams idsParams = null;
	
	private String[] ids = null;
	
	public GetIds(Context ctx, ParamSource client) {
		super(ctx, client, new FriendIdsParams());
		this.idsParams = (FriendIdsParams) this.getParams();
	}

	@Override
	protected void onResult(Object object) {
		if(object instanceof JsonObject) {
			JsonArray array = ((JsonObject)object).getArray("ids");
			// With no ids array, ids keeps its prior value, which is null on a fresh instance. An
			// empty array gives a zero-length result.
			if(array != null ) {
				int s = array.length();
				this.ids = new String[s];
				
				for(int i = 0; i < s; i++) {
					this.ids[i] = array.getString(i);
				}
			}
		}
	}

	public void setUserId(String userId) {
		this.idsParams.setUserId(userId);
	}

	public String[] getIds() {
		return this.ids;
	}

	public void setType(String type) {
		this.idsParams.setType(type);
	}
	
	public static class FriendIdsParams extends OperationParams {
		
		private String type = "friends";
		private String userId = null;
		
		public FriendIdsParams() {
			super();
		}

		/**
		 * Reads back the same two keys fillParams writes. Values must be Strings or the casts
		 * throw ClassCastException, and missing or null keys keep the defaults.
		 */
		public FriendIdsParams(HashMap<String, Object> _keys) {
			super(_keys);
			if(_keys != null) {
				Object type = _keys.get("TYPE");
				if(type != null) {
					this.type = (String)type;
				}
				
				Object userId = _keys.get("user_id");
				if(userId != null) {
					this.userId = (String)userId;
				}
			}
		}

		public String getType() {
			return this.type;
		}

		public void setType(String type) {
			this.type = type;
		}

		@Override
		protected void fillParams(HashMap<String, Object> _keys) {
			// Null values are written too, so both keys are always present in the map.
			_keys.put("TYPE", this.type);
			_keys.put("user_id", this.userId);
		}

		public String getUserId() {
			return this.userId;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}
				
	}
}
