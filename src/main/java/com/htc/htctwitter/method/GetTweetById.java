/*
 * Single-tweet lookup whose params type adds an include-my-retweet flag on top of IdParams. The
 * base parses the JSON object result into a Status.
 */
package com.htc.htctwitter.method;

import com.htc.htctwitter.params.IdParams;

import java.util.HashMap;

public class GetTweetById extends AbstractIdWithReturnTweet {

	public static class TweetByIdParams extends IdParams {

		private boolean includeMyRetweet;
		
		public TweetByIdParams() {
			super();
		}

		public TweetByIdParams(HashMap<String, Object> _keys) {
			super(_keys);
			if(_keys != null) {
				Object includeMyRetweets = _keys.get("include_my_retweet");
				if( includeMyRetweets != null) {
					String source = includeMyRetweets.toString();
					// Only a case-insensitive true string sets the flag, which otherwise stays at
					// its default of false.
					this.includeMyRetweet = Boolean.parseBoolean(source);
				}
			}
		}

		@Override
		protected void fillParams(HashMap<String, Object> _keys) {
			super.fillParams(_keys);

			_keys.put("include_my_retweet", Boolean.valueOf(this.includeMyRetweet));
		
		}

		public boolean isIncludeMyRetweet() {
			return this.includeMyRetweet;
		}
		
	}
	
}
