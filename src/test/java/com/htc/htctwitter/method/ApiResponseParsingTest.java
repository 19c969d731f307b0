/*
 * Checks that API operations turn JSON response bodies into model objects and turn error bodies
 * into ApiException. Each operation gets an OperationRunner from answering, which skips the
 * network and returns a message with what 1 and the body as obj; execute then parses that body,
 * and the test reads the result through the operation's getter. q lets the JSON be written with
 * single quotes. Some cases call the static parsers TwitterUser.lookupUsers and Trend.parseTrends
 * directly on a tree from ResponseParser.parse, and the last test also feeds a failure message
 * with what 0 carrying an exception.
 */
package com.htc.htctwitter.method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Message;

import com.htc.htctwitter.model.ApiException;
import com.htc.htctwitter.model.Status;
import com.htc.htctwitter.model.Trend;
import com.htc.htctwitter.model.TweetEntity;
import com.htc.htctwitter.model.TwitterUser;
import com.htc.sphere.json.JsonArray;
import com.htc.sphere.json.JsonObject;
import com.htc.sphere.operation.OperationRunner;
import com.htc.sphere.parser.ResponseParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApiResponseParsingTest {

    /** Answers every operation with a success message carrying the given body. */
    private static OperationRunner answering(final String body) {
        return new OperationRunner() {
            @Override
            public Message runOperation(String key, Object params) {
                // Message.obtain with a null handler only wraps what and obj; the key and params
                // are ignored, so every operation receives this same body.
                return Message.obtain(null, 1, body);
            }
        };
    }

    /**
     * Swaps each single quote for a double quote, so the bodies below must not hold a literal
     * apostrophe.
     */
    private static String q(String json) {
        return json.replace('\'', '"');
    }

    @Test
    public void homeTimelineBodyBecomesStatuses() throws Exception {
        // The first tweet is a retweet with no text of its own; the second has only a numeric id
        // and one entity of each kind at the indices 0, 6, 21 and 26.
        String body = q("["
                + "{'id_str':'900','created_at':'Wed Oct 10 20:19:24 +0000 2018',"
                + " 'user':{'id_str':'77','name':'Rita'},"
                + " 'retweeted_status':{'id':800,'id_str':'800','created_at':'Tue Oct 09 10:00:00 +0000 2018',"
                + "   'text':'hi &amp; bye','user':{'id_str':'5','name':'Olga','screen_name':'olga'}}},"
                + "{'id':1050118621198921728,'created_at':'Thu Oct 11 08:00:00 +0000 2018','text':'t',"
                + " 'user':{'id_str':'6','screen_name':'sam','location':null},'entities':{"
                + "  'user_mentions':[{'id_str':'5','screen_name':'olga','indices':[0,5]}],"
                + "  'urls':[{'url':'https://t.co/u','indices':[6,20]}],"
                + "  'hashtags':[{'text':'tag','indices':[21,25]}],"
                + "  'media':[{'url':'https://t.co/m','media_url_https':'https://img/1.jpg','indices':[26,40],"
                + "    'sizes':{'small':{'w':340,'h':226},'large':{'w':1024,'h':680}}}]}}]");
        GetHomeTimeline op = new GetHomeTimeline(RuntimeEnvironment.getApplication(), null);
        // With the runner replaced, execute parses the fixed body and no request leaves the test.
        op.setRunner(answering(body));

        op.execute();

        List<Status> tweets = op.getTweets();
        assertEquals(2, tweets.size());
        Status retweet = tweets.get(0);
        // On a retweet getId keeps the outer id_str 900, getIdStr gives the inner 800, and
        // getRetweetUserId is the retweeting user 77, while the screen name comes from the inner
        // user olga.
        assertEquals("900", retweet.getId());
        assertEquals("800", retweet.getIdStr());
        assertEquals("77", retweet.getRetweetUserId());
        // The time is the outer tweet's: 2018-10-10 00:00 UTC is 1539129600 s, 20:19:24 adds 73164
        // s, giving 1539202764 s, which is 1539202764000 ms; the inner tweet's Oct 09 date is not
        // used.
        assertEquals(1539202764000L, retweet.getCreatedAt().getTime());
        assertEquals("olga", retweet.getUserScreenName());
        // The decoded text turns the &amp; entity into & and, as asserted, ends with a trailing
        // space.
        assertEquals("hi & bye ", retweet.getDecodedText());

        Status plain = tweets.get(1);
        // This id is above 2^53, so a double could not hold it exactly; the test checks the digits
        // survive unchanged into the string id.
        assertEquals("1050118621198921728", plain.getId());
        // A JSON null location becomes a Java null, not the text "null".
        assertNull(plain.getUser().getLocation());
        List<TweetEntity> items = plain.getItems();
        // Entities are listed by descending start index: media at 26, hashtag at 21, url at 6,
        // mention at 0.
        assertEquals(4, items.size());
        assertTrue(items.get(0) instanceof TweetEntity.MediaEntity);
        assertEquals("tag", items.get(1).getText());
        assertEquals("https://t.co/u", items.get(2).getText());
        assertEquals("olga", items.get(3).getText());
        assertEquals(6, items.get(2).getStart());
        assertEquals("https://img/1.jpg", plain.getFirstMediaUrlHttps());
        assertTrue(TweetEntity.MediaSize.sameSize(new TweetEntity.MediaSize(340, 226), plain.getFirstSmallSize()));
        TweetEntity.MediaEntity media = (TweetEntity.MediaEntity) items.get(0);
        assertTrue(TweetEntity.MediaSize.sameSize(new TweetEntity.MediaSize(1024, 680), media.getLargeSize()));
        // The media object has only small and large sizes, so the medium size is null while small
        // is 340x226 and large is 1024x680.
        assertNull(media.getMediumSize());
    }

    @Test
    public void lookupMapFormAndTrends() throws Exception {
        JsonObject map = (JsonObject) ResponseParser.parse(q("{"
                + "'screen_name':{'bob':{'id_str':'2','name':'Bob','following':true,'followers_count':12}},"
                + "'email':{'a@x.org':{'id_str':'3','name':'Ann'}},"
                + "'phone':{'555':{'id_str':'4','name':'Pat'}}}"));
        // The map is keyed first by lookup kind and then by the value searched for; "nobody" has
        // no entry and is dropped, so four keys give three users, in the order screen names,
        // emails, phones.
        List<TwitterUser> users = TwitterUser.lookupUsers(map,
                new ArrayList<String>(Arrays.asList("bob", "nobody")),
                new ArrayList<String>(Arrays.asList("a@x.org")),
                new ArrayList<String>(Arrays.asList("555")));
        assertEquals(3, users.size());
        assertEquals("Bob", users.get(0).getName());
        assertTrue(users.get(0).isFollowing());
        assertEquals("a@x.org", users.get(1).getEmail());
        assertEquals("555", users.get(2).getPhone());
        // The user found by phone gets the phone key, and its email is the empty string rather
        // than null.
        assertEquals("", users.get(2).getEmail());

        JsonArray trendsBody = (JsonArray) ResponseParser.parse(q("["
                + "{'trends':[{'name':'#a','query':'%23a'},{'name':'b','query':'b'},{'name':'c','query':'c'}]},"
                + "{'trends':[{'name':'d','query':'d'},{'name':'e','query':'e'}]}]"));
        // The trends of both blocks are joined in order, 3 plus 2 giving 5, and each query is kept
        // as sent, so "%23a" is not decoded.
        List<Trend> trends = Trend.parseTrends(trendsBody);
        assertEquals(5, trends.size());
        assertEquals("%23a", trends.get(0).query);
        assertEquals("e", trends.get(4).name);
    }

    @Test
    public void operationsKeepTheirResult() throws Exception {
        // The same tweet body is reused for a lookup by id and for a post, since both answers are
        // a single tweet object.
        String tweet = q("{'id':42,'created_at':'Wed Oct 10 20:19:24 +0000 2018','text':'hi','user':{'id_str':'5'}}");
        GetTweetById byId = new GetTweetById();
        byId.setRunner(answering(tweet));
        byId.execute();
        assertEquals("42", byId.getTweet().getId());
        UpdateTweet update = new UpdateTweet();
        update.setRunner(answering(tweet));
        update.execute();
        assertEquals("42", update.getTweet().getId());
        GetWoeidTrends trends = new GetWoeidTrends();
        trends.setRunner(answering(q("[{'trends':[{'name':'#a','query':'%23a'}]}]")));
        trends.execute();
        assertEquals("#a", trends.getTrends().get(0).name);

        // Only the prefix goes through q because tweet is already converted; the result wraps the
        // tweet in a statuses array.
        String found = q("{'statuses':[") + tweet + "]}";
        SearchTweets search = new SearchTweets();
        search.setRunner(answering(found));
        search.execute();
        assertEquals("42", search.getTweets().get(0).getId());
        SearchLocations nearby = new SearchLocations();
        nearby.setRunner(answering(found));
        nearby.execute();
        // SearchLocations reads the same statuses body as SearchTweets, and each place's id is the
        // tweet's id.
        assertEquals("42", nearby.getPlaces().get(0).getId());
        SearchUser users = new SearchUser();
        users.setRunner(answering(q("[{'id_str':'5','screen_name':'sam'}]")));
        users.execute();
        assertEquals("sam", users.getUsers().get(0).getScreenName());
    }

    @Test
    public void errorObjectAndNonJsonBodyFailTheOperation() throws Exception {
        SearchTweets search = new SearchTweets();
        // This body already uses double quotes, so it is passed without q; an object with an error
        // field makes execute throw with that text in the message.
        search.setRunner(answering("{\"error\":\"Rate limit exceeded\"}"));
        try {
            search.execute();
            fail("error object accepted");
        } catch (ApiException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Rate limit exceeded"));
        }

        GetHomeTimeline timeline = new GetHomeTimeline(RuntimeEnvironment.getApplication(), null);
        // An error object nested in retweeted_status also fails the whole timeline, not just that
        // tweet.
        timeline.setRunner(answering(q("[{'id_str':'9','retweeted_status':{'error':'Tweet deleted'}}]")));
        try {
            timeline.execute();
            fail("retweet error accepted");
        } catch (ApiException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Tweet deleted"));
        }

        timeline.setRunner(answering("<html>Over capacity</html>"));
        try {
            timeline.execute();
            fail("non-JSON body accepted");
        } catch (ApiException e) {
            // After a body that is not JSON, getTweets is empty, even though the operation was run
            // before with other bodies.
            assertTrue(timeline.getTweets().isEmpty());
        }

        // a failure from the engine keeps the exception it came with
        final IOException down = new IOException("network down");
        timeline.setRunner(new OperationRunner() {
            @Override
            public Message runOperation(String key, Object params) {
                // A message with what 0 carries the exception as obj, and execute wraps it so that
                // getCause returns this same instance.
                return Message.obtain(null, 0, down);
            }
        });
        try {
            timeline.execute();
            fail("failure accepted");
        } catch (ApiException e) {
            assertSame(down, e.getCause());
        }
    }
}
