/*
 * Holds an OAuth token key and secret plus a cached HMAC signing key. setSecret clears the cache
 * so the next signature rebuilds the key from the new secret.
 */
package com.htc.htctwitter.oauth;

import javax.crypto.spec.SecretKeySpec;

public class Token {
	private String key;
	private String secret;
	private SecretKeySpec signingKey;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setSigningKey(SecretKeySpec key) {
		this.signingKey = key;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.signingKey = null;
		this.secret = secret;
	}

	public SecretKeySpec getSigningKey() {
		return signingKey;
	}
}
