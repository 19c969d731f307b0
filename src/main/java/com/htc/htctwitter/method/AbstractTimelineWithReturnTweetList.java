/*
 * Adds tweet-list results to the timeline base. A JSON array result is parsed by Status.parseList
 * and replaces the list that getTweets returns.
 */
package com.htc.htctwitter.method;

import android.content.Context;

import com.htc.htctwitter.model.Status;
import com.htc.htctwitter.params.TimelineParams;
import com.htc.sphere.exception.OperationException;
import com.htc.sphere.json.JsonArray;
import com.htc.sphere.operation.ParamSource;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTimelineWithReturnTweetList extends AbstractTimeline {

	/**
	 * Starts empty rather than null, so callers can iterate before any result arrives.
	 */
	private List<Status> tweets = new ArrayList<Status>();
	
	public AbstractTimelineWithReturnTweetList(Context context, ParamSource client,
			TimelineParams params) {
		super(context, client, params);
	}

	public AbstractTimelineWithReturnTweetList(Context context, ParamSource client) {
		super(context, client);
	}

	public List<Status> getTweets() {
		return this.tweets;
	}

	@Override
	protected void onResult(Object result) throws OperationException {
		// Any other result shape keeps the previous list unchanged.
		if(result instanceof JsonArray) {
			this.tweets = Status.parseList((JsonArray)result);
		}
	}

}
