/*
 * Builds one tweet from a JSON object into flat fields. A retweet is unwrapped: the retweet's id,
 * date and retweeter are kept, and every other field comes from the retweeted status. The text is
 * stored raw and also decoded through HtmlEntities. The source has its entities decoded and its
 * tags stripped. Entities are parsed last through the inherited parseEntities. parseList and
 * parseSearchResult apply the constructor to each object in an array, and all three entry points
 * throw OperationException with code 5 for null input or an error object.
 */
package com.htc.htctwitter.model;

import android.text.TextUtils;

import com.htc.sphere.exception.OperationException;
import com.htc.sphere.json.JsonArray;
import com.htc.sphere.json.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Status extends TweetEntities {

	private String statusId = null;
	private boolean truncated = false;
	/**
	 * Set to 1 with both coordinates when geo has a coordinates array, and to 0 with empty strings
	 * when geo is absent. If geo exists without coordinates, it keeps 0 and both coordinates stay
	 * null.
	 */
	private int hasCoordinates;
	private String longitude;
	private String latitude;

	/**
	 * For a retweet this holds the retweet's own created_at, while originalCreatedAt holds the
	 * retweeted status's. For a plain tweet both refer to the same Date object.
	 */
	private Date createdAt = null;
	private Date originalCreatedAt = null;
	/**
	 * Both text fields end with the single space appended in the constructor; rawText is kept
	 * before entity decoding.
	 */
	private String rawText;
	private String decodedText;
	private String source = null;

	//user info
	private String userName = null;
	private String userScreenName = null;
	private String userProfileImageUrl = null;
	private String userUniqueId = null;

	/**
	 * Starts as "" while retweetUserId starts as null; both are set only for a retweet.
	 */
	private String retweetUserName = "";
	private String retweetUserId = null;

	private String currentUserRetweetId = null;
	private boolean possiblySensitive = false;
	private boolean retweeted = false;
	private int retweetCount = 0;
	private int favoriteFlag = 0;

	private String inReplyToUserIdStr = null;
	private String inReplyToStatusIdStr = null;

	/**
	 * "" for a plain tweet. For a retweet it holds the retweeted status's id_str, while statusId
	 * holds the retweet's own id_str.
	 */
	private String idStr = null;

	private String contributors = null;
	private String scopes = null;
	private String annotations = null;
	private String withheldScope = null;

	private TwitterUser user;

	public Status() {
		
	}
	
	/**
	 * For a retweet, the retweeted status is parsed and the retweeter's
	 * status id, creation date and user are kept separately.
	 */
	public Status(JsonObject jsonStatus, TwitterUser user) throws OperationException {

        if (jsonStatus == null) {
            throw new OperationException(5, "empty object");
        }

        if (JsonObject.hasError(jsonStatus)) {
            throw new OperationException(5, jsonStatus.getString("error"));
        }

        JsonObject jsonSub = null;
        String retweetStatusId = "";
        Date createdDate = null;

        // The outer id_str, created_at and retweeter are captured before jsonStatus is swapped for
        // the inner status, because every later read uses the swapped object.
        jsonSub = jsonStatus.getObject("retweeted_status");
        if (jsonSub != null) {
            if (JsonObject.hasError(jsonSub)) {
                throw new OperationException(5, jsonSub.getString("error"));
            }
            retweetStatusId = jsonStatus.getString("id_str");
            // Date(String) parses through Date.parse and throws IllegalArgumentException for text
            // it cannot parse, which escapes the constructor.
            createdDate = new Date(jsonStatus.getString("created_at"));
            if (user != null) {
                retweetUserName = user.getName();
                retweetUserId = user.getIdStr();
            } else {
                // Without a user argument, the retweeter's name and id come from the outer
                // object's user; if that is absent both keep their initial values.
                JsonObject retweeterJson = jsonStatus.getObject("user");
                if (retweeterJson != null) {
                    retweetUserName = retweeterJson.getString("name");
                    retweetUserId = retweeterJson.getString("id_str");
                }
            }
            jsonStatus = jsonSub;
        }

        jsonSub = jsonStatus.getObject("geo");
        if (jsonSub == null) {
            hasCoordinates = 0;
            longitude = "";
            latitude = "";
        } else {
            JsonArray array = jsonSub.getArray("coordinates");
            if (array != null) {
                hasCoordinates = 1;
                longitude = array.getString(0);
                latitude = array.getString(1);
            }
        }

        // Example: a retweet with outer id_str "200" whose inner status has id_str "100" gives
        // statusId "200" and idStr "100". A plain tweet reads its numeric id field as a string.
        if (!TextUtils.isEmpty(retweetStatusId)) {
            statusId = retweetStatusId;
            idStr = jsonStatus.getString("id_str");
        } else {
            statusId = jsonStatus.getString("id");
            idStr = "";
        }

        decodedText = jsonStatus.getString("text") + " ";

        rawText = decodedText;
        decodedText = HtmlEntities.decodeAllEntities(decodedText);
        String createAt = jsonStatus.getString("created_at");

        if (createdDate != null) {
            createdAt = createdDate;
            originalCreatedAt = new Date(createAt);
        } else {
            createdAt = new Date(createAt);
            originalCreatedAt = createdAt;
        }

        source = jsonStatus.getString("source");
        // The literal "null" is treated like an empty source and becomes "web". Tags are stripped
        // after decoding, so "&lt;a href=x&gt;App&lt;/a&gt;" becomes "App".
        if (!TextUtils.isEmpty(source) && !source.equals("null")) {
            source = HtmlEntities.decodeNamedEntitiesFrom(source, 0).replaceAll("\\<.*?>","");
        } else {
            source = "web";
        }

        retweeted = jsonStatus.getBoolean("retweeted");

        inReplyToUserIdStr = jsonStatus.getString("in_reply_to_user_id_str");
        inReplyToStatusIdStr = jsonStatus.getString("in_reply_to_status_id_str");
        jsonSub = jsonStatus.getObject("current_user_retweet");
        if (jsonSub != null) {
            currentUserRetweetId = jsonSub.getString("id_str");
        }

        // favorited is read as a string, so only the exact text "true" sets the flag to 1.
        String favoriteRoot = jsonStatus.getString("favorited");
        if ("true".equals(favoriteRoot)) {
            favoriteFlag = 1;
        } else {
            favoriteFlag = 0;
        }

        // A passed-in user takes priority even for a retweet, where it also supplied the retweeter
        // fields. Otherwise the user is built from the current object's user, which for a retweet
        // is the original author.
        if (user != null) {
            this.user = user;
        } else {
            jsonSub = jsonStatus.getObject("user");
            if (jsonSub != null) {
                this.user = new TwitterUser(jsonSub, this);
            }
        }

        // With no user at all, the four user fields keep their null defaults.
        if (this.user != null) {
            userName = this.user.getName();
            userScreenName = this.user.getScreenName();
            // userProfileImageUrl is the profile image URL, or "" when the user has none.
            userProfileImageUrl = this.user.getProfileImageUrl() != null ? this.user.getProfileImageUrl().toString() : "";
            userUniqueId = this.user.getIdStr();
        }

        // For a retweet this count, like the entities below, comes from the retweeted status.
        retweetCount = jsonStatus.getInt("retweet_count");

        jsonSub = jsonStatus.getObject("entities");
        if (jsonSub != null) {
            parseEntities(jsonSub);
        }
    }

	/**
	 * Null array elements are skipped, but one element that throws aborts the whole call and no
	 * partial list is returned.
	 */
	public static List<Status> parseList(JsonArray objArray) throws OperationException {
        if (objArray == null) {
            throw new OperationException(5, "empty objArray");
        }

        List<Status> resultTweets = new ArrayList<Status>();
        int arrayLen = objArray.length();
        for (int i = 0; i < arrayLen; ++i) {
            JsonObject json = objArray.getObject(i);
            if (json != null) {
                resultTweets.add(new Status(json, null));
            }
        }
        return resultTweets;
    }

    /**
     * An array missing from "statuses" gives an empty list. Each element's top-level source, which
     * for a retweet is the retweeter's entry, replaces the constructor's source when it is
     * non-empty.
     */
    public static List<Status> parseSearchResult(JsonObject result) throws OperationException {
        if (result == null) {
            throw new OperationException(5, "empty result");
        }

        if (JsonObject.hasError(result)) {
            throw new OperationException(5, result.getString("error"));
        }

        List<Status> statuses = new ArrayList<Status>();
        JsonArray jsonArray = result.getArray("statuses");
        if (jsonArray != null) {
            int arrayLen = jsonArray.length();
            for (int i = 0; i < arrayLen; ++i) {
                JsonObject json = jsonArray.getObject(i);
                if (json != null) {
                    Status status = new Status(json, null);
                    String source = json.getString("source");
                    if (!TextUtils.isEmpty(source)) {
                        source = HtmlEntities.decodeNamedEntitiesFrom(source, 0).replaceAll("\\<.*?>","");
                        status.setSource(source);
                    }
                    statuses.add(status);
                }
            }
        }
        return statuses;
    }

    public void setSource(String source) {
		this.source = source;
	}

	public void setRetweeted(boolean retweeted) {
		this.retweeted = retweeted;
	}

	public String getId() {
		return statusId;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserScreenName() {
		return userScreenName;
	}

	public String getUserProfileImageUrl() {
		return userProfileImageUrl;
	}

	public String getIdStr() {
		return idStr;
	}

	public String getRetweetUserId() {
		return retweetUserId;
	}

	public TwitterUser getUser() {
		return user;
	}

	public String getDecodedText() {
		return decodedText;
	}

	public String getRawText() {
		return rawText;
	}
}
