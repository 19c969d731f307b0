/*
 * Models the entities parsed from a tweet's JSON: hashtags, mentions, URLs and media. Each kind is
 * a subclass whose constructor checks the object for null or an error before it sets the type, the
 * text and the character range. The start and end offsets come from a two-element indices array.
 * Entities compare by start, so sorting them orders them along the tweet text. MediaEntity also
 * reads optional size variants into MediaSize values, which sameSize compares while handling
 * nulls.
 */
package com.htc.htctwitter.model;

import android.text.TextUtils;

import com.htc.sphere.exception.OperationException;
import com.htc.sphere.json.JsonArray;
import com.htc.sphere.json.JsonObject;

/**
 * Implements the raw Comparable, so compareTo casts its argument and throws ClassCastException for
 * any object that is not a TweetEntity.
 */
public abstract class TweetEntity implements Comparable {

    public static enum EntityType {
        HASH,
        MENTION,
        URL,
        TEXT,
        MEDIA
    }

    protected int start = 0;
    protected int end = 0;
    protected String text = null;
    /**
     * TEXT is only the default; each of the four subclass constructors overwrites it with its own
     * kind.
     */
    protected EntityType type = EntityType.TEXT;

    public int getStart() {
        return start;
    }

    /**
     * The result is negative when this entity starts earlier. For example, start 3 against start
     * 10 gives -7, so this entity sorts first.
     */
    public int compareByStart(TweetEntity other) {
        return start - other.start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    /**
     * Leaves start and end unchanged when the array is null or has fewer than two entries. For
     * example, [5, 12] sets start 5 and end 12, while [5] changes nothing. Any entries after the
     * second are ignored.
     */
    protected void parseIndices(JsonArray indices) {
        if (indices != null && indices.length() >= 2) {
            start = indices.getInt(0);
            end = indices.getInt(1);
        }
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public String getText() {
        return text;
    }

    public static class HashtagEntity extends TweetEntity {
        public HashtagEntity(JsonObject obj) throws OperationException {

            // Every entity constructor starts with these two checks. Both throw with code 5, and
            // when the object carries an error, its error string becomes the exception message.
            if (obj == null) {
                throw new OperationException(5, "empty object");
            }
            if (JsonObject.hasError(obj)) {
                throw new OperationException(5, obj.getString("error"));
            }
            type = EntityType.HASH;
            text = obj.getString("text");
            parseIndices(obj.getArray("indices"));
        }
    }

    public static class MentionEntity extends TweetEntity {
        private String userId = "";

        /**
         * The mentioned user's id comes from id_str, and the screen_name becomes the entity text.
         */
        public MentionEntity(JsonObject obj) throws OperationException {
            if (obj == null) {
                throw new OperationException(5, "empty object");
            }
            if (JsonObject.hasError(obj)) {
                throw new OperationException(5, obj.getString("error"));
            }

            type = EntityType.MENTION;
            userId = obj.getString("id_str");
            text = obj.getString("screen_name");
            parseIndices(obj.getArray("indices"));
        }

        public String getUserId() {
            return userId;
        }
    }

    /**
     * Keeps the server url as its text, with the expanded and display forms stored alongside it.
     */
    public static class UrlEntity extends TweetEntity {
        private String expandedUrl = null;
        private String displayUrl = null;

        public UrlEntity(JsonObject obj) throws OperationException {
            if (obj == null) {
                throw new OperationException(5, "empty object");
            }
            if (JsonObject.hasError(obj)) {
                throw new OperationException(5, obj.getString("error"));
            }
            type = EntityType.URL;

            expandedUrl = obj.getString("expanded_url");
            //url from the servers is kept as the entity text
            text = obj.getString("url");
            parseIndices(obj.getArray("indices"));
            displayUrl = obj.getString("display_url");
        }

        public String getDisplayUrl() {
            return displayUrl;
        }
    }

    public static class MediaEntity extends TweetEntity {
        private String mediaUrl = null;
        private String mediaUrlHttps = null;
        private String displayUrl = null;
        private MediaSize smallSize = null;
        private MediaSize mediumSize = null;
        private MediaSize largeSize = null;
        private MediaSize thumbSize = null;

        /**
         * The sizes object is optional. When it is absent, all four sizes stay null, and each
         * named size that is missing from it also stays null.
         */
        public MediaEntity(JsonObject obj) throws OperationException {
            if (obj == null) {
                throw new OperationException(5, "empty object");
            }
            if (JsonObject.hasError(obj)) {
                throw new OperationException(5, obj.getString("error"));
            }
            type = EntityType.MEDIA;
            mediaUrl = obj.getString("media_url");
            mediaUrlHttps = obj.getString("media_url_https");
            //url from the servers is kept as the entity text
            text = obj.getString("url");
            parseIndices(obj.getArray("indices"));
            displayUrl = obj.getString("display_url");

            JsonObject sizes = obj.getObject("sizes");
            if (sizes != null) {
                smallSize = parseSize(sizes, "small");
                largeSize = parseSize(sizes, "large");
                mediumSize = parseSize(sizes, "medium");
                thumbSize = parseSize(sizes, "thumb");
            }
        }

        /**
         * Returns null when the named size is missing. Otherwise it builds a MediaSize from the
         * size's w and h, so {"w":150,"h":150} gives 150 by 150.
         */
        private MediaSize parseSize(JsonObject sizes, String sizeName) {
            MediaSize size = null;
            if (sizes != null && !TextUtils.isEmpty(sizeName)) {

                JsonObject sizeobj = sizes.getObject(sizeName);
                if (sizeobj != null) {
                    int width = sizeobj.getInt("w");
                    int height = sizeobj.getInt("h");
                    size = new MediaSize(width, height);
                }
            }
            return size;
        }

        public String getMediaUrlHttps() {
            return mediaUrlHttps;
        }

        public MediaSize getSmallSize() {
            return smallSize;
        }

        public MediaSize getLargeSize() {
            return largeSize;
        }

        public MediaSize getMediumSize() {
            return mediumSize;
        }

        public MediaSize getThumbSize() {
            return thumbSize;
        }

        public String getDisplayUrl() {
            return displayUrl;
        }
    }

    public static class MediaSize {
        private int width = 0;
        private int height = 0;

        public MediaSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Two nulls count as the same and one null counts as different. Otherwise both width and
         * height must match, so 600x400 against 600x300 gives false.
         */
        public static boolean sameSize(MediaSize m1, MediaSize m2) {
            boolean same = true;
            if (m1 == null && m2 == null) {
                same = true;
            } else if (m1 == null || m2 == null) {
                same = false;
            } else if (m1.height != m2.height || m1.width != m2.width) {
                same = false;
            }
            return same;
        }
    }
    /**
     * Delegates to compareByStart, so a sort orders entities by start offset, and entities with
     * the same start compare as equal.
     */
    @Override
    public int compareTo(Object another) {
        return compareByStart((TweetEntity)another);
    }

}
