/*
 * Tweet search: a JSON object result is parsed by Status.parseSearchResult into the list getTweets
 * returns, which is null until then. SearchTweetsParams holds a query, a count and a max id. These
 * are set only through its key map constructor and written back by fillParams.
 */
package com.htc.htctwitter.method;

import com.htc.htctwitter.model.Status;
import com.htc.sphere.exception.OperationException;
import com.htc.sphere.json.JsonObject;
import com.htc.sphere.operation.OperationParams;

import java.util.HashMap;
import java.util.List;

public class SearchTweets extends TwitterOperationAdapter {
	
	private List<Status> tweets;

	public List<Status> getTweets() {
		return this.tweets;
	}
	
	@Override
	protected void onResult(Object result) throws OperationException {
		if(result instanceof JsonObject) {
			this.tweets = Status.parseSearchResult((JsonObject)result);
		}
	}

	protected SearchTweets() {
		super(null, null, null);
	}

	public static class SearchTweetsParams extends OperationParams {
		
		private String query = null;
		/**
		 * Fifty unless the key map supplies a count.
		 */
		private int count = 50;
		private String maxId = null;
		
		public SearchTweetsParams() {
			super();
		}

		public SearchTweetsParams(HashMap<String, Object> _keys) {
			super(_keys);
			if(_keys != null) {
				Object query = _keys.get("q");
				if(query != null)
					this.query = (String) query;
				
				// Accepts an Integer or numeric text. Non-integer text throws
				// NumberFormatException from parseInt.
				Object count = _keys.get("count");
				if(count != null) {
					String source = count.toString();
					this.count = Integer.parseInt(source);
				}
				
				Object maxId = _keys.get("max_id");
				if(maxId != null)
					this.maxId = (String) maxId;
			}
		}

		public String getQuery() {
			return this.query;
		}

		@Override
		protected void fillParams(HashMap<String, Object> _keys) {
			// A null query or max id is still written as a key.
			_keys.put("q", this.query);
			_keys.put("count",  Integer.valueOf(this.count));
			_keys.put("max_id", this.maxId);
		}

		public int getCount() {
			return this.count;
		}

		public String getMaxId() {
			return this.maxId;
		}
		
	}
}
