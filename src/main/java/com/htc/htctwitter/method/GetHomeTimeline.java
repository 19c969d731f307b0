/*
 * Timeline operation on default TimelineParams; its paging setters and tweet-list parsing come
 * from its bases.
 */
package com.htc.htctwitter.method;

import android.content.Context;

import com.htc.sphere.operation.ParamSource;

public class GetHomeTimeline extends AbstractTimelineWithReturnTweetList {

	public GetHomeTimeline(Context context, ParamSource client) {
		super(context, client);
	}

}
