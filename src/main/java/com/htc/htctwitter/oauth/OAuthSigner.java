/*
 * Builds OAuth 1.0 Authorization headers signed with HMAC-SHA1. A subclass fills the consumer and
 * token from a ParamSource during construction, and ConfiguredSigner reads them from
 * OAuthCredentials. buildAuthorization gathers the oauth_ parameters and signs them together with
 * the request parameters through BaseSignature. It returns "OAuth " followed by the oauth_ values
 * and signature, joined with ", ".
 */
package com.htc.htctwitter.oauth;

import android.util.Base64;
import android.util.Log;

import com.htc.network.util.ConnectionUtil;
import com.htc.sphere.operation.ParamSource;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class OAuthSigner {
	protected Token token = null;
	protected Consumer consumer = null;
	protected Random random = new Random();

	public static class Consumer {
		private String key;
		private String secret;

		public Consumer(String key, String secret) {
			this.key = key;
			this.secret = secret;
		}

		public String getKey() {
			return key;
		}

		public String getSecret() {
			return secret;
		}
	}

	public OAuthSigner(ParamSource ps) {
		// initToken runs before initConsumer. Subclass field initializers have not run yet at this
		// point, so implementations may rely only on the inherited fields.
		initToken(ps);
		initConsumer(ps);
	}

	protected abstract void initToken(ParamSource ps);

	protected abstract void initConsumer(ParamSource ps);

	private Map<String, String> buildOAuthParams() {
		// The timestamp is in whole seconds. The nonce adds a random int to it, so it can be
		// smaller than the timestamp or even negative.
		final long timestamp = System.currentTimeMillis() / 1000;
		long nonce = timestamp + random.nextInt();

		final Map<String, String> oauthParameters = new HashMap<String, String>();
		oauthParameters.put("oauth_consumer_key", consumer.getKey());
		oauthParameters.put("oauth_timestamp", String.valueOf(timestamp));
		oauthParameters.put("oauth_nonce", String.valueOf(nonce));
		oauthParameters.put("oauth_version", "1.0");
		oauthParameters.put("oauth_signature_method", "HMAC-SHA1");

		// oauth_token is sent whenever a token object exists. ConfiguredSigner always creates one,
		// though its key may be null.
		if (token != null) {
			oauthParameters.put("oauth_token", token.getKey());
		}
		return oauthParameters;
	}

	public String buildAuthorization(Map<String, String> params,
			String httpMethod, String url) {
		final Map<String, String> oauthParams = buildOAuthParams();

		// Request parameters are merged into a copy so the signature covers them, while the header
		// itself carries only the oauth_ values and the signature.
		Map<String, String> tempParams = new HashMap<String, String>(
				oauthParams);
		if (params != null) {
			tempParams.putAll(params);
		}

		// Build signature
		final String signature = new BaseSignature().signRequest(httpMethod, url,
				tempParams, this.token, this.consumer);
		oauthParams.put("oauth_signature", signature);

		// Build final output
		String headerParams = ConnectionUtil.joinParams(oauthParams, ", ", true);
		return "OAuth " + headerParams;
	}

	public static class ConfiguredSigner extends OAuthSigner {

		public ConfiguredSigner(ParamSource ps) {
			super(ps);
		}

		@Override
		protected void initConsumer(ParamSource ps) {
			// A source that is not OAuthCredentials yields a consumer with a null key and secret.
			if (ps instanceof OAuthCredentials) {
				OAuthCredentials oauth = (OAuthCredentials) ps;
				this.consumer = new Consumer(oauth.getConsumerKey(),
						oauth.getConsumerSecret());
			} else {
				this.consumer = new Consumer(null, null);
			}
		}

		@Override
		protected void initToken(ParamSource ps) {
			// An existing token is reused, and its key and secret are replaced only when the
			// source is OAuthCredentials.
			if (token == null) {
				this.token = new Token();
			}
			if (ps instanceof OAuthCredentials) {
				OAuthCredentials oauth = (OAuthCredentials) ps;
				token.setKey(oauth.getToken());
				token.setSecret(oauth.getTokenSecret());
			}
		}

	}

	public static class BaseSignature {

		public String signRequest(String method, String url,
				Map<String, String> params, Token token, Consumer consumer) {
			String qs = ConnectionUtil.joinParams(params, "&", false);
			// The base string is the method, the encoded URL and the encoded joined parameter
			// string, separated by "&". The whole parameter string is encoded as a single value.
			String baseString = method + "&"
					+ ConnectionUtil.encode(url) + "&"
					+ ConnectionUtil.encode(qs);

			return hmacSign(baseString, token, consumer);
		}

		public String hmacSign(String baseString, Token token,
				Consumer consumer) {
			byte[] rawHmac = null;
			try {
				Mac mac = Mac.getInstance("HMAC-SHA1");
				String secret;
				SecretKeySpec signingKey;
				// Without a token, the key is the encoded consumer secret plus "&". With a token,
				// the encoded token secret is appended and the key is cached on the token for
				// later calls.
				if (token == null) {
					secret = ConnectionUtil.encode(consumer.getSecret()) + "&";
					signingKey = new SecretKeySpec(secret.getBytes(),
							"HMAC-SHA1");
				} else {
					signingKey = token.getSigningKey();
					if (signingKey == null) {
						secret = ConnectionUtil.encode(consumer.getSecret())
								+ "&" + ConnectionUtil.encode(token.getSecret());
						signingKey = new SecretKeySpec(secret.getBytes(),
								"HMAC-SHA1");
						token.setSigningKey(signingKey);
					}
				}
				mac.init(signingKey);
				rawHmac = mac.doFinal(baseString.getBytes());
			} catch (InvalidKeyException e) {
				Log.e("BaseSignature", "error", e);
			} catch (NoSuchAlgorithmException e) {
				Log.e("BaseSignature", "error", e);
			}
			return new String(Base64.encode(rawHmac, Base64.NO_WRAP));
		}
	}
}
