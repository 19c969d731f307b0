/*
 * Fetches lists with no params object. A JSON array result is parsed by TwitterList.parseList into
 * the list that getLists returns. That list starts empty and keeps its last value when a result
 * has any other shape.
 */
package com.htc.htctwitter.method;

import android.content.Context;

import com.htc.htctwitter.model.TwitterList;
import com.htc.sphere.exception.OperationException;
import com.htc.sphere.json.JsonArray;
import com.htc.sphere.operation.ParamSource;

import java.util.ArrayList;
import java.util.List;

public class GetLists2 extends TwitterOperationAdapter {

	private List<TwitterList> lists = new ArrayList<TwitterList>();
	
	public GetLists2(Context ctx, ParamSource client) {
		super(ctx, client, null);
	}

	public List<TwitterList> getLists() {
		return this.lists;
	}

	@Override
	protected void onResult(Object result) throws OperationException {
		if(result instanceof JsonArray) {
			this.lists = TwitterList.parseList((JsonArray)result);
		}
	}

}
