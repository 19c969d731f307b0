/*
 * Reads a list's timeline. ListTimelineParams adds list identifiers and a retweet flag to the
 * shared timeline options, and the base turns the JSON array result into tweets. The operation
 * only has setters for the list id and the retweet flag. The slug and owner fields are filled only
 * from a key map through the map constructor.
 */
package com.htc.htctwitter.method;

import android.content.Context;

import com.htc.htctwitter.params.TimelineParams;
import com.htc.sphere.operation.ParamSource;

import java.util.HashMap;

public class GetListTimeline extends AbstractTimelineWithReturnTweetList {

	private ListTimelineParams listTimelineParams = null;
	
	public GetListTimeline(Context context, ParamSource client) {
		super(context, client, new ListTimelineParams());
		this.listTimelineParams = (ListTimelineParams) this.getParams();
	}

	public void setIncludeRetweets(boolean includeRetweets) {
		this.listTimelineParams.setIncludeRts(includeRetweets);
	}

	public void setListId(String listId) {
		this.listTimelineParams.setListId(listId);
	}
	
	public static class ListTimelineParams extends TimelineParams {

		private String listId = null;
		private String slug = null;
		private String ownerScreenName = null;
		private String ownerId = null;
		/**
		 * Retweets are included unless turned off.
		 */
		private boolean includeRts = true;
		
		public ListTimelineParams() {
			super();
		}

		public ListTimelineParams(HashMap<String, Object> _keys) {
			super(_keys);
			if(_keys != null) {
				Object listId = _keys.get("list_id");
				if(listId != null)
					this.listId = (String) listId;
				
				Object slug = _keys.get("slug");
				if(slug != null)
					this.slug = (String) slug;
				
				Object ownerScreenName = _keys.get("owner_screen_name");
				if(ownerScreenName != null)
					this.ownerScreenName = (String) ownerScreenName;
				
				Object ownerId = _keys.get("owner_id");
				if(ownerId != null)
					this.ownerId = (String) ownerId;
				
				// fillParams stores this as a Boolean, so toString gives true or false and
				// parseBoolean restores it. Text such as yes reads as false, and any case of true
				// reads as true.
				Object includeRts = _keys.get("include_rts");
				if(includeRts != null) {
					String source = includeRts.toString();
					this.includeRts = Boolean.parseBoolean(source);
				}
			}
		}

		public String getListId() {
			return this.listId;
		}

		public void setListId(String listId) {
			this.listId = listId;
		}

		@Override
		protected void fillParams(HashMap<String, Object> _keys) {
			// Timeline keys go in first and the list keys are added on top. Each one is written
			// even when null, matching the keys the map constructor reads.
			super.fillParams(_keys);
			
			
			_keys.put("list_id", this.listId);
			_keys.put("slug", this.slug);
			_keys.put("owner_screen_name", this.ownerScreenName);
			_keys.put("owner_id", this.ownerId);
			_keys.put("include_rts", Boolean.valueOf(this.includeRts));
		}

		public void setIncludeRts(boolean includeRts) {
			this.includeRts = includeRts;
		}

		public String getSlug() {
			return this.slug;
		}

		public String getOwnerScreenName() {
			return this.ownerScreenName;
		}

		public String getOwnerId() {
			return this.ownerId;
		}

		public boolean isIncludeRts() {
			return this.includeRts;
		}
		
	}
}
