/*
 * Holds the parsed entities of a tweet for subclasses: parseEntities reads the media, hashtags,
 * urls and user_mentions arrays and appends one TweetEntity per object to a single list in that
 * order. While parsing media, the media URL and the four sizes of the element at index 0 are
 * cached for quick access. Nothing resets the list, so each call to parseEntities appends to the
 * items already collected.
 */
package com.htc.htctwitter.model;

import com.htc.sphere.exception.OperationException;
import com.htc.sphere.json.JsonArray;
import com.htc.sphere.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public abstract class TweetEntities {

    /**
     * Media entries always come first, then hashtags, urls and mentions, each in array order; the
     * getter returns this list itself.
     */
    private List<TweetEntity> items = new ArrayList<TweetEntity>();

    private String firstMediaUrlHttps = null;
    private TweetEntity.MediaSize firstSmallSize = null;
    private TweetEntity.MediaSize firstMediumSize = null;
    private TweetEntity.MediaSize firstLargeSize = null;
    private TweetEntity.MediaSize firstThumbSize = null;

    private void parseHashtags(JsonArray array) throws OperationException {
        int count = array.length();
        for (int i = 0; i < count; i++) {
            JsonObject item = array.getObject(i);
            if (item != null) {
                TweetEntity.HashtagEntity hashtagEntity = new TweetEntity.HashtagEntity(item);
                items.add(hashtagEntity);
            }
        }

    }

    private void parseUrls(JsonArray array) throws OperationException {
        int count = array.length();
        for (int i = 0; i < count; i++) {
            JsonObject item = array.getObject(i);
            if (item != null) {
                TweetEntity.UrlEntity urlEntity = new TweetEntity.UrlEntity(item);
                items.add(urlEntity);
            }
        }

    }

    private void parseMentions(JsonArray array) throws OperationException {
        int count = array.length();
        for (int i = 0; i < count; i++) {
            JsonObject item = array.getObject(i);
            if (item != null) {
                TweetEntity.MentionEntity mentionEntity = new TweetEntity.MentionEntity(item);
                items.add(mentionEntity);
            }
        }

    }

    private void parseMedia(JsonArray array) throws OperationException {
        int count = array.length();
        for (int i = 0; i < count; i++) {
            JsonObject item = array.getObject(i);
            if (item != null) {
                TweetEntity.MediaEntity mediaEntity = new TweetEntity.MediaEntity(item);
                // Only index 0 fills the cached fields. If the first media element is null, they
                // stay null even when later media exist.
                if (i == 0) {
                    firstMediaUrlHttps = mediaEntity.getMediaUrlHttps();
                    firstSmallSize = mediaEntity.getSmallSize();
                    firstLargeSize = mediaEntity.getLargeSize();
                    firstMediumSize = mediaEntity.getMediumSize();
                    firstThumbSize = mediaEntity.getThumbSize();
                }
                items.add(mediaEntity);
            }
        }

    }

    public List<TweetEntity> getItems() {
        return items;
    }

    /**
     * A null argument throws code 5. Missing or empty arrays are skipped, so an empty entities
     * object adds nothing.
     */
    protected void parseEntities(JsonObject entitiesJson) throws OperationException {
        if (entitiesJson == null)
            throw new OperationException(5, "empty entities");

        JsonArray array = entitiesJson.getArray("media");
        if (array != null && array.length() > 0) {
            parseMedia(array);
        }

        array = entitiesJson.getArray("hashtags");
        if (array != null && array.length() > 0) {
            parseHashtags(array);
        }

        array = entitiesJson.getArray("urls");
        if (array != null && array.length() > 0) {
            parseUrls(array);
        }

        array = entitiesJson.getArray("user_mentions");
        if (array != null && array.length() > 0) {
            parseMentions(array);
        }
    }

    public String getFirstMediaUrlHttps() {
        return firstMediaUrlHttps;
    }

    public TweetEntity.MediaSize getFirstSmallSize() {
        return firstSmallSize;
    }

    public TweetEntity.MediaSize getFirstLargeSize() {
        return firstLargeSize;
    }

    public TweetEntity.MediaSize getFirstMediumSize() {
        return firstMediumSize;
    }
}
