package com.htc.htctwitter.helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.htc.htctwitter.SyncConfig;
import com.htc.htctwitter.model.HtmlEntities;
import com.htc.htctwitter.model.Status;
import com.htc.htctwitter.model.TweetEntity;
import com.htc.htctwitter.model.TwitterList;
import com.htc.lib2.opensense.social.SyncItem;
import com.htc.sense.socialnetwork.twitter.R;
import com.htc.sphere.text.TextBuilder;
import com.htc.sphere.text.element.LinkElement;
import com.htc.sphere.text.element.PlainTextElement;
import com.htc.sphere.util.IntentUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The stream data utils
 */
public class StreamDataUtils implements SyncConfig {

    private static String getResourceUri(Context context, int resId) {
        String resUri = null;
        if (context != null && resId > 0) {
            try {
                String resourceName = context.getResources().getResourceName(resId);
                resUri = Uri.parse("android.resource://" + resourceName.replace(':', '/')).toString();
            } catch (Exception e) {
                Log.e("DataUtils", "getResUri failed: " + resId);
            }
        }

        return resUri;
    }

    private static String buildTweetIntentUri(Context context, Status status) {

        if (context == null || status == null) {
            return null;
        }

        Uri.Builder uriBuilder = new Uri.Builder();
        String retweetUserId = status.getRetweetUserId();
        String posterUserId = status.getUser() != null ? status.getUser().getIdStr() : "";

        uriBuilder.scheme("twitter").authority("tweet")
                .appendQueryParameter("status_id", status.getId());

        // The retweeting user wins unless empty or "-1"; otherwise the poster's id is used if
        // usable, and with neither no user_id is added. For example, retweet id "-1" and poster
        // "42" give user_id=42.
        if (TextUtils.isEmpty(retweetUserId) || "-1".equals(retweetUserId)) {
            if (!TextUtils.isEmpty(posterUserId) && !"-1".equals(posterUserId)) {
                uriBuilder.appendQueryParameter("user_id", posterUserId);
            }
        } else {
            uriBuilder.appendQueryParameter("user_id", retweetUserId);
        }

        // The intent targets DeeplinkRedirectActivity in this app's own package, and its string
        // form is stored as the row's click action.
        Intent clickIntent = new Intent("com.htc.action.PLUGIN_VIEWPOST");
        clickIntent.setClassName(context.getPackageName(),
                "com.htc.htctwitter.DeeplinkRedirectActivity");
        clickIntent.setData(uriBuilder.build());
        return IntentUtils.toUriString(clickIntent);
    }

    /**
     * Appends plain and link elements for one status to textBuilder and returns the rebuilt text;
     * with empty raw or decoded text it appends nothing and returns null.
     */
    private static String formatTweetText(Context context, Status status, TextBuilder textBuilder) {
        if (context == null || status == null || textBuilder == null
                || TextUtils.isEmpty(status.getRawText())
                || TextUtils.isEmpty(status.getDecodedText())) {
            return null;
        }

        List<TweetEntity> entities = status.getItems();
        if (entities == null || entities.size() == 0) {
            textBuilder.append(new PlainTextElement(status.getDecodedText()));
            return status.getDecodedText();
        }

        // Sorts the status's own list in place using TweetEntity's compareTo. The walk below needs
        // ascending, non-overlapping spans, because a span starting before prevEnd gets no gap
        // text.
        Collections.sort(entities);

        String newText = null;

        try {
            String rawText = status.getRawText();
            int length = rawText.length();
            int count = rawText.codePointCount(0, length);
            // Entity offsets count code points while substring takes char indexes, so map converts
            // them. In a raw text of one emoji (two chars) followed by " @bob", code point 2, the
            // "@", sits at char 3, so map[2] is 3.
            int[] map = codePointIndexMap(rawText, length, count);

            int prevEnd = 0;
            StringBuilder sb = new StringBuilder();
            for (TweetEntity entity : entities) {
                int start = entity.getStart();
                final int end = entity.getEnd();

                // Only the gaps between entities are HTML-entity decoded, for example "&amp;" to
                // "&"; mention and hashtag text is copied raw.
                if (start > prevEnd) {
                    String stringBeforeLink = rawText.substring(map[prevEnd], map[start]);
                    stringBeforeLink = HtmlEntities.decodeAllEntities(stringBeforeLink);
                    sb.append(stringBeforeLink);
                    textBuilder.append(new PlainTextElement(stringBeforeLink));
                }

                String replacement = null;
                // URL and media entities show their display URL and link to entity.getText();
                // mentions and hashtags keep their raw text and link to an intent URI built by the
                // helpers below.
                if (entity instanceof TweetEntity.UrlEntity) {
                    replacement = ((TweetEntity.UrlEntity) entity).getDisplayUrl();
                    textBuilder.append(new LinkElement(entity.getText(),
                           replacement));
                } else if (entity instanceof TweetEntity.MediaEntity) {
                    replacement = ((TweetEntity.MediaEntity) entity).getDisplayUrl();
                    textBuilder.append(new LinkElement(
                            entity.getText(), replacement));
                } else if (entity instanceof TweetEntity.MentionEntity) {
                    replacement = rawText.substring(map[start], map[end]);
                    textBuilder.append(new LinkElement(buildUserIntentUri(context,
                            (TweetEntity.MentionEntity) entity), replacement));
                } else if (entity instanceof TweetEntity.HashtagEntity) {
                    replacement = rawText.substring(map[start], map[end]);
                    textBuilder.append(new LinkElement(buildHashtagIntentUri(context,
                            (TweetEntity.HashtagEntity) entity), replacement));
                }

                // Rewrites the entity's start and end as char offsets into the new text, so
                // afterwards the status's entities describe newText, not rawText. With no
                // replacement, from an unmatched type or an empty display URL, the span's text
                // appears in neither output.
                if (!TextUtils.isEmpty(replacement)) {
                    entity.setStart(sb.length());
                    sb.append(replacement);
                    entity.setEnd(sb.length());
                }

                prevEnd = end;
            }

            // prevEnd counts code points and is compared with count, while the substring runs to
            // length in chars.
            if (prevEnd < count) {
                String stringAfterLink = rawText.substring(map[prevEnd], length);
                stringAfterLink = HtmlEntities.decodeAllEntities(stringAfterLink);
                sb.append(stringAfterLink);
                textBuilder.append(new PlainTextElement(stringAfterLink));
            }

            newText = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            String oriText = status.getDecodedText();
            newText = oriText;
            Log.e("DataUtils", "Show tweet failed: " + oriText);
            // What the loop appended before the failure is dropped, so the text shows once.
            textBuilder.clear();
            textBuilder.append(new PlainTextElement(oriText));
        }

        return newText;
    }

    private static String buildHashtagIntentUri(Context context,
            TweetEntity.HashtagEntity hashtagEntity) {

        if (context == null || hashtagEntity == null
                || TextUtils.isEmpty(hashtagEntity.getText())) {
            return null;
        }

        String tag = hashtagEntity.getText();

        // "java" becomes "#java", which Uri.Builder encodes in the query as "%23java".
        if (!tag.startsWith("#")) {
            tag = "#" + tag;
        }

        Uri.Builder uriBuilder = new Uri.Builder();

        uriBuilder.scheme("twitter").authority("search").appendQueryParameter("query", tag);

        Intent intent = new Intent("com.htc.action.PLUGIN_VIEWPOST");

        intent.setClassName(context.getPackageName(),
                "com.htc.htctwitter.DeeplinkRedirectActivity");
        intent.setData(uriBuilder.build());

        // toUri(0) gives the data URI followed by a "#Intent;...;end" fragment carrying the action
        // and component.
        return intent.toUri(0);
    }

    private static String buildUserIntentUri(Context context,
            TweetEntity.MentionEntity mentionEntity) {

        // Without a user id or text, no link target is built and null is returned.
        if (context == null || mentionEntity == null
                || TextUtils.isEmpty(mentionEntity.getUserId())
                || TextUtils.isEmpty(mentionEntity.getText())) {
            return null;
        }

        Uri.Builder uriBuilder = new Uri.Builder();

        uriBuilder.scheme("twitter").authority("user")
                .appendQueryParameter("user_id", mentionEntity.getUserId());

        Intent intent = new Intent("com.htc.action.PLUGIN_VIEWPOST");

        intent.setClassName(context.getPackageName(),
                "com.htc.htctwitter.DeeplinkRedirectActivity");
        intent.setData(uriBuilder.build());

        return intent.toUri(0);
    }

    /**
     * Obtain large avatar URL from a tweet.
     *
     * @param imgUrl User avatar URL.
     * @return Large avatar URL.
     */
    public static String toBiggerAvatarUrl(String imgUrl) {

        if (TextUtils.isEmpty(imgUrl)) {
            return null;
        }

        // Only the first "_normal" is replaced, so "abc_normal.jpg" becomes "abc_bigger.jpg"; a
        // URL without it comes back unchanged.
        return imgUrl.replaceFirst("_normal", "_bigger");
    }


    /**
     * build stream values
     *
     * @param context
     *            the application context
     * @param tweets
     *            tweets
     * @param accountName
     *            account name
     * @param userId
     *            user id
     * @param syncType
     *            sync type
     * @return ContentValues array list
     */
    public static ArrayList<ContentValues> buildStreamValues(Context context,
            List<Status> tweets, String accountName, String userId,
            String syncType) {
        ArrayList<ContentValues> streamValues = new ArrayList<ContentValues>();

        // Null inputs give an empty, modifiable list.
        if (context == null || tweets == null) {
            return streamValues;
        }

        for (Status status : tweets) {
            final ContentValues streamData = new ContentValues();

            // Handling retweeted tweet.

            if (!TextUtils.isEmpty(status.getRetweetUserId())) {
                // Marks the passed Status as retweeted when the retweeting user id equals userId.
                if (status.getRetweetUserId().equals(userId)) {
                    status.setRetweeted(true);
                }
            }

            // status.getUser() and status.getCreatedAt() are dereferenced without checks, so each
            // status needs both.
            streamData.put("stream_poster", status.getUser().getIdStr());

            streamData.put("stream_post_id", status.getId());

            String iconUri = getResourceUri(context, R.drawable.icon_launcher_twitter_white);
            if (!TextUtils.isEmpty(iconUri)) {
                streamData.put("stream_provider_icon_str", iconUri);
            }

            streamData.put("stream_account_name", accountName);

            streamData.put("stream_account_type", "com.twitter.android.auth.login");

            // The avatar URL comes from getUserProfileImageUrl(); an empty value gives null.
            streamData.put("stream_avatar_url",
                    StreamDataUtils.toBiggerAvatarUrl(status.getUserProfileImageUrl()));

            streamData.put("stream_timestamp", status.getCreatedAt().getTime());

            String buildIntentUri = buildTweetIntentUri(context, status);

            streamData.put("stream_click_action_str", buildIntentUri);

            TextBuilder textBuilder = new TextBuilder();
            // The returned string is unused; both title columns come from the builder that
            // formatTweetText filled.
            formatTweetText(context, status, textBuilder);
            streamData.put("stream_title_str", textBuilder.getPlainText());
            streamData.put("stream_title_format_str", textBuilder.build());

            // An empty display name falls back to the screen name, so name "" with screen name
            // "bob" gives "bob @bob".
            String useName = TextUtils.isEmpty(status.getUserName()) ? status.getUserScreenName()
                    : status.getUserName();
            StringBuilder posterName = new StringBuilder(useName).append(" @")
                    .append(status.getUserScreenName());
            streamData.put("stream_poster_name_str", posterName.toString());
            // stream type: 33 for plain posts, 34 for posts with a cover image
            int type = 33;

            String imgUrl = status.getFirstMediaUrlHttps();
            if (!TextUtils.isEmpty(imgUrl)) {
                type = 34;
                // If small, medium and large are all the same size, only the ":small" low-quality
                // URL is stored. If small equals medium but large differs, the plain URL is added
                // as medium quality. If small differs from medium, all three are stored, with
                // ":large" as high quality.
                if (TweetEntity.MediaSize.sameSize(status.getFirstSmallSize(), status.getFirstMediumSize())) {
                    if (TweetEntity.MediaSize.sameSize(status.getFirstMediumSize(), status.getFirstLargeSize())) {
                        streamData.put("stream_cover_uri_lq_str", imgUrl + ":small");
                    } else {
                        streamData.put("stream_cover_uri_lq_str", imgUrl + ":small");
                        streamData.put("stream_cover_uri_mq_str", imgUrl);
                    }
                } else {
                    streamData.put("stream_cover_uri_lq_str", imgUrl + ":small");
                    streamData.put("stream_cover_uri_mq_str", imgUrl);
                    streamData.put("stream_cover_uri_hq_str", imgUrl + ":large");
                }
            }

            streamData.put("stream_type", type);

            // The sync type column is written only when a sync type is given.
            if (!TextUtils.isEmpty(syncType)) {
                streamData.put("stream_sync_type_str", syncType);
            }

            streamValues.add(streamData);
        }

        return streamValues;
    }

    /**
     * build sync items
     *
     * @param context
     *            the application context
     * @param lists
     *            twitter lists
     * @param accountName
     *            account name
     * @return sync items
     */
    public static List<SyncItem> buildSyncItems(Context context,
            List<TwitterList> lists, String accountName) {
        List<SyncItem> items = new ArrayList<SyncItem>();

        if (context == null || lists == null) {
            // Null inputs give Collections.emptyList(), which is immutable, unlike the modifiable
            // list returned by buildStreamValues.
            return Collections.emptyList();
        }

        for (TwitterList list : lists) {
            SyncItem item = new SyncItem();
            item.setId(list.getIdStr());
            item.setName(list.getName());

            // Only the list whose id is "mentions" gets this app's package name and the mentions
            // sync type.
            if ("mentions".equals(list.getIdStr())) {
                item.setPackageName(context.getPackageName());
                item.setSyncType("twitter_sync_type_mentions");
            }
            items.add(item);
        }
        return items;
    }

    /**
     * map[k] is the char index where code point k starts, and map[count] is length. Without
     * surrogate pairs, length equals count and the map is the identity. Otherwise each prefix
     * length i is stored under its code point count, and a later i overwrites one that splits a
     * pair. For an emoji followed by "a", i=1 and i=2 both count 1, so the map becomes [0, 2, 3].
     */
    private static int[] codePointIndexMap(String text, int length, int count) {
        int[] map = new int[count + 1];

        if (length == count) {
            for (int i = 0; i < count + 1; i++) {
                map[i] = i;
            }
        } else {
            map[0] = 0;
            for (int i = 1; i < length + 1; i++) {
                int codePoint = text.codePointCount(0, i);
                map[codePoint] = i;
            }
        }

        return map;
    }
}
