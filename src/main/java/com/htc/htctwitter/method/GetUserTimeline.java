/*
 * Reads one user's timeline. UserTimelineParams adds a user id, a screen name and a retweet flag
 * to the timeline options, and the base parses the JSON array result into tweets. The operation
 * exposes setters for the user id and the retweet flag. The screen name arrives only through the
 * key map constructor.
 */
package com.htc.htctwitter.method;

import android.content.Context;

import com.htc.htctwitter.params.TimelineParams;
import com.htc.sphere.operation.ParamSource;

import java.util.HashMap;

public class GetUserTimeline extends AbstractTimelineWithReturnTweetList {

	private UserTimelineParams userTimelineParams = null;
	
	public GetUserTimeline(Context context, ParamSource client) {
		super(context, client, new UserTimelineParams());
		this.userTimelineParams = (UserTimelineParams) this.getParams();
	}

	public void setIncludeRetweets(boolean includeRetweets) {
		this.userTimelineParams.setIncludeRts(includeRetweets);
	}

	public void setUserId(String userId) {
		this.userTimelineParams.setUserId(userId);
	}

	public static class UserTimelineParams extends TimelineParams {

		private String userId = null;
		private String screenName = null;
		/**
		 * Retweets are included by default.
		 */
		private boolean includeRts = true;
		
		public UserTimelineParams() {
			super();
		}

		public UserTimelineParams(HashMap<String, Object> _keys) {
			super(_keys);
			if(_keys != null) {
				Object userId = _keys.get("user_id");
				if(userId != null)
					this.userId = (String) userId;
					
				Object screenName = _keys.get("screen_name");
				if(screenName != null)
					this.screenName = (String) screenName;
					
				// Round-trips with fillParams: Boolean.FALSE becomes the text false and parses
				// back to false. Text other than a case-insensitive true also gives false.
				Object includeRts = _keys.get("include_rts");
				if(includeRts != null) {
					String source = includeRts.toString();
					this.includeRts = Boolean.parseBoolean(source);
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
			// Superclass timeline keys go first, then these three. Null values are written as
			// well, so every key the map constructor reads is present.
			super.fillParams(_keys);

			_keys.put("user_id", this.userId);
			
			_keys.put("screen_name", this.screenName);
			
			_keys.put("include_rts", Boolean.valueOf(this.includeRts));
		}

		public void setIncludeRts(boolean includeRts) {
			this.includeRts = includeRts;
		}

		public String getScreenName() {
			return this.screenName;
		}

		public boolean isIncludeRts() {
			return this.includeRts;
		}
		
	}
	
}
