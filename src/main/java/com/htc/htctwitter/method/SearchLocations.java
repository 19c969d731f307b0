/*
 * Search operation whose params carry a count, a position, a radius and a query. A JSON object
 * result is parsed by Status.parseSearchResult into the list that getPlaces returns, which is null
 * until then. The operation is built with no context, client or params. SearchLocationsParams only
 * exposes getters, so its fields change only through the key map constructor.
 */
package com.htc.htctwitter.method;

import com.htc.htctwitter.model.Status;
import com.htc.sphere.exception.OperationException;
import com.htc.sphere.json.JsonObject;
import com.htc.sphere.operation.OperationParams;

import java.util.HashMap;
import java.util.List;

public class SearchLocations extends TwitterOperationAdapter {

	

	private List<Status> places;

	public List<Status> getPlaces() {
		return this.places;
	}
	
	@Override
	protected void onResult(Object result) throws OperationException {
		if(result instanceof JsonObject) {
			this.places = Status.parseSearchResult((JsonObject)result);
		}
	}

	protected SearchLocations() {
		super(null, null, null);
	}
	
	public static class SearchLocationsParams extends OperationParams {

		/**
		 * Defaults are a count of 50, latitude, longitude and radius of 0, and no query.
		 */
		private int count = 50;
		private double latitude = 0;
		private double longitude = 0;
		private int radius = 0;
		private String query = null;
		
		public SearchLocationsParams() {
			super();
		}
		
		public SearchLocationsParams(HashMap<String, Object> _keys) {
			super(_keys);
			if(_keys != null) {
				// Numbers are read through toString, so a boxed number or its text both work.
				// fillParams writes Integer 50, whose text 50 parses back to 50. Text such as 50.0
				// makes parseInt throw NumberFormatException.
				Object count = _keys.get("count");
				if( count != null) {
					String source = count.toString();
					this.count = Integer.parseInt(source);
				}
					
				Object latitude = _keys.get("latitue");
				// A Double such as 12.5 round-trips the same way through parseDouble.
				if(latitude != null) {
					String source = latitude.toString();
					this.latitude = Double.parseDouble(source);
				}
				
				Object longitude = _keys.get("longitude");
				if(longitude != null) {
					String source = longitude.toString();
					this.longitude = Double.parseDouble(source);
				}
				
				Object radius = _keys.get("radius");
				if(radius != null) {
					String source = radius.toString();
					this.radius = Integer.parseInt(source);
				}
				
				Object query = _keys.get("q");
				if(query != null) {
					this.query = (String) query;
				}
				
			}
		}

		public int getCount() {
			return this.count;
		}

		@Override
		protected void fillParams(HashMap<String, Object> _keys) {
			_keys.put("count",  Integer.valueOf(this.count));
			_keys.put("latitue",  Double.valueOf(this.latitude));
			_keys.put("longitude",  Double.valueOf(this.longitude));
			_keys.put("radius",  Integer.valueOf(this.radius));
			
			_keys.put("q",  this.query);
		}

		public double getLatitude() {
			return this.latitude;
		}

		public double getLongitude() {
			return this.longitude;
		}

		public int getRadius() {
			return this.radius;
		}

		public String getQuery() {
			return this.query;
		}
		
	}
}
