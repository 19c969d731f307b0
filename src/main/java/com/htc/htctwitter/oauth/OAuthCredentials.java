/*
 * Holds one account's OAuth consumer key and secret, access token and secret, user id and screen
 * name, and hands them out as a ParamSource. The map constructor reads the same six keys that
 * buildParams writes, so feeding buildParams output back into it restores the same values.
 */
package com.htc.htctwitter.oauth;

import com.htc.sphere.operation.ParamSource;

import java.util.HashMap;

public class OAuthCredentials extends ParamSource {

	private String consumerKey = null;
	private String consumerSecret = null;
	private String token = null;
	private String tokenSecret = null;
	/**
	 * Starts as "" for the no-argument and token constructors. The map constructor overwrites it
	 * with whatever the map holds, which is null when the key is absent.
	 */
	private String userId = "";
	private String screenName = null;

	public OAuthCredentials() { }

	public OAuthCredentials(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public OAuthCredentials(HashMap<String, String> map) {
		this.consumerKey = map.get("oauth_consumer_key");
		this.consumerSecret = map.get("oauth_consumer_secret");
		this.token = map.get("oauth_token");
		this.tokenSecret = map.get("oauth_token_secret");
		this.screenName = map.get("screen_name");
		this.userId = map.get("user_id");
	}

	public String getConsumerKey() {
		return consumerKey;
	}

	public void setConsumerKey(String consumerKey) {
		this.consumerKey = consumerKey;
	}

	public String getConsumerSecret() {
		return consumerSecret;
	}

	public void setConsumerSecret(String consumerSecret) {
		this.consumerSecret = consumerSecret;
	}

	public String getToken() {
		return token;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public String getUserId() {
		return userId;
	}

	@Override
	public HashMap<String, String> buildParams() {
		// Unset values are stored as null entries, which HashMap allows.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("oauth_consumer_key", consumerKey);
		map.put("oauth_consumer_secret", consumerSecret);
		map.put("oauth_token", token);
		map.put("oauth_token_secret", tokenSecret);
		map.put("user_id", userId);
		map.put("screen_name", screenName);
		return map;
	}
}
