/*
 * Posting operation for replies. Its params add the id of the status being replied to on top of
 * StatusParams, and the base parses the posted tweet.
 */
package com.htc.htctwitter.method;

import com.htc.htctwitter.params.StatusParams;

import java.util.HashMap;

public class SendReply extends AbstractPostWithReturnTweet {

	public static class SendReplyParams extends StatusParams {

		private String inReplyToStatusId;
		
		public SendReplyParams() {
			super();
		}

		public SendReplyParams(HashMap<String, Object> _keys) {
			super(_keys);
			if(_keys != null) {
				Object inReplyStatusId = _keys.get("in_reply_to_status_id");
				if(inReplyStatusId != null)
					this.inReplyToStatusId = (String) inReplyStatusId;
			}
		}

		public String getInReplyToStatusId() {
			return this.inReplyToStatusId;
		}

		@Override
		protected void fillParams(HashMap<String, Object> _keys) {
			// Status keys go first, then the reply id, which is written even when null.
			super.fillParams(_keys);
			_keys.put("in_reply_to_status_id", this.inReplyToStatusId);
		}
		
	}
	
}
