/*
 * Base for timeline reads that share paging options. Each setter forwards to the TimelineParams
 * held by the superclass, which is either a fresh one or a subclass's own params type.
 */
package com.htc.htctwitter.method;

import android.content.Context;

import com.htc.htctwitter.params.TimelineParams;
import com.htc.sphere.operation.ParamSource;

public abstract class AbstractTimeline extends TwitterOperationAdapter {
	
	private TimelineParams timelineParams = null;
		
	public AbstractTimeline(Context context, ParamSource client) {
		super(context, client, new TimelineParams());
		this.timelineParams = (TimelineParams) this.getParams();
	}


	/**
	 * Subclasses pass their own TimelineParams subtype here, such as list or user timeline params.
	 * The cast below needs getParams to return a TimelineParams.
	 */
	public AbstractTimeline(Context context, ParamSource client,
			TimelineParams params) {
		super(context, client, params);
		this.timelineParams = (TimelineParams) this.getParams();
	}


	public void setCount(int count) {
		this.timelineParams.setCount(count);
	}

	public void setSinceId(String sinceId) {
		this.timelineParams.setSinceId(sinceId);
	}

	public void setIncludeEntities(boolean includeEntities) {
		this.timelineParams.setIncludeEntities(includeEntities);
	}

	public void setMaxId(String maxId) {
		this.timelineParams.setMaxId(maxId);
	}

}
