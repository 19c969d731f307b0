/*
 * Id-style operation whose JSON array result is parsed by Trend.parseTrends. getTrends returns
 * null until such a result arrives.
 */
package com.htc.htctwitter.method;

import com.htc.htctwitter.model.Trend;
import com.htc.sphere.exception.OperationException;
import com.htc.sphere.json.JsonArray;

import java.util.List;

public class GetWoeidTrends extends AbstractId {

	private List<Trend> trends;

	public List<Trend> getTrends() {
		return this.trends;
	}
	
	@Override
	protected void onResult(Object result) throws OperationException {
		if(result instanceof JsonArray) {
			this.trends = Trend.parseTrends((JsonArray)result);
		}
	}

}
