/*
 * Runs Twitter operations through the dispatcher and the API wrapper against a local API server.
 * The server is started before each test and stopped after it, and each test begins with the app
 * package signed and an account signed in. Most tests go through run, which turns alternating key
 * and value arguments into a parameter map and sends it to the dispatcher together with the
 * account's credential map. parse then checks the returned Message and parses its JSON text. The
 * expected ids, names and counts depend on the data that server holds. The cancellation test
 * instead points the twitter.api.url system property at a silent socket, which is why tearDown
 * clears that property.
 */
package com.htc.engine.twitter.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.os.Message;

import com.htc.htctwitter.account.AuthLoader;
import com.htc.htctwitter.account.TwitterAccount;
import com.htc.htctwitter.account.TwitterApiWrapper;
import com.htc.htctwitter.connector.TwitterConnector;
import com.htc.htctwitter.helper.TokenExpiry;
import com.htc.htctwitter.method.TwitterOperationAdapter;
import com.htc.htctwitter.model.Status;
import com.htc.htctwitter.model.Trend;
import com.htc.htctwitter.model.TweetEntity;
import com.htc.htctwitter.model.TwitterUser;
import com.htc.peopleyouknow.ContactData;
import com.htc.peopleyouknow.FriendSuggestion;
import com.htc.sphere.exception.OperationException;
import com.htc.sphere.json.JsonArray;
import com.htc.sphere.json.JsonObject;
import com.htc.sphere.parser.ResponseParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import standin.TwitterApiServer;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class TwitterEngineTest {
    private Context context;
    private TwitterApiServer api;

    /**
     * Runs before each test, so each test starts with a new server and a signed-in account.
     */
    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        api = Host.startApi();
        Host.signPackage(context);
        Host.signIn(context);
    }

    /**
     * Clears twitter.api.url, which cancelledUploadStops sets, so the next test does not target a
     * closed port.
     */
    @After
    public void tearDown() {
        api.stop();
        System.clearProperty("twitter.api.url");
    }

    /**
     * Loads the signed-in account's credentials again on each call.
     */
    private Message run(String operation, Object... keysAndValues) {
        return run(operation, AuthLoader.loadAccount(context).buildParams(), keysAndValues);
    }

    /**
     * keysAndValues must alternate String key and value. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its last value. The
     * dispatcher gets a two-element array, with parameters first and credentials second; for
     * example, run("SearchUser", "q", "car") sends {q=car}.
     */
    private Message run(String operation, HashMap<String, String> credentials, Object... keysAndValues) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return TwitterOperationAdapter.getDispatcher(context).runOperation(operation, new HashMap[] {params, credentials});
    }

    /**
     * Fails with msg.obj as the assertion message unless what is 1, then parses msg.obj as JSON
     * text. Callers cast the result to JsonObject or JsonArray depending on the operation.
     */
    private static Object parse(Message msg) throws Exception {
        assertEquals(String.valueOf(msg.obj), 1, msg.what);
        return ResponseParser.parse((String) msg.obj);
    }

    /**
     * Keeps the statuses' order, so the assertions check both which ids come back and in what
     * order.
     */
    private static List<String> ids(List<Status> statuses) {
        List<String> ids = new ArrayList<String>();
        for (Status status : statuses) {
            ids.add(status.getId());
        }
        return ids;
    }

    /**
     * Writes an RGB PNG of the given size, all pixels zero, to a temp file deleted at JVM exit,
     * and returns its path.
     */
    private String imageFile(int width, int height) throws Exception {
        File file = File.createTempFile("photo", ".png");
        file.deleteOnExit();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }

    /**
     * Reads one HTTP request, headers and body.
     */
    private static void readRequest(InputStream in) throws IOException {
        // Reads one byte at a time, so no byte past the blank line that ends the headers is read
        // before the body length is known.
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            head.append((char) in.read());
        }
        // Matches Content-Length in any letter case; with no such header the body counts as empty,
        // otherwise that many further bytes are read and dropped.
        Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
        for (int left = length.find() ? Integer.parseInt(length.group(1)) : 0; left > 0; left--) {
            in.read();
        }
    }

    @Test
    public void postsStatusReplyAndPhoto() throws Exception {
        Location here = new Location("test");
        here.setLatitude(25.03);
        here.setLongitude(121.56);
        Status posted = new Status((JsonObject) parse(run("UpdateTweet", "status", "Tea time #Taipei", "location", here)), null);
        // The decoded text is expected to end with a space after the hashtag, and the first item
        // is the hashtag entity.
        assertEquals("Tea time #Taipei ", posted.getDecodedText());
        assertEquals("alice", posted.getUserScreenName());
        assertEquals("Taipei", posted.getItems().get(0).getText());

        // The reply id goes in as a string and comes back in the response's
        // in_reply_to_status_id_str field.
        JsonObject reply = (JsonObject) parse(run("SendReply", "status", "@carol yes!", "in_reply_to_status_id", "5003"));
        assertEquals("5003", reply.getString("in_reply_to_status_id_str"));

        // BitmapLoader samples 2400x1600 down to 600x400 (longer side at most 1024) before the upload
        Status photo = new Status((JsonObject) parse(run("UpdateTweetWithPhoto", "status", "Pier",
                "filename", imageFile(2400, 1600), "context", context, "item_id", "up-1")), null);
        TweetEntity.MediaEntity media = (TweetEntity.MediaEntity) photo.getItems().get(0);
        assertTrue(TweetEntity.MediaSize.sameSize(new TweetEntity.MediaSize(600, 400), media.getLargeSize()));
        // The decoded text must begin with the posted text followed by the media entity's text.
        assertTrue(photo.getDecodedText().startsWith("Pier " + media.getText()));
    }

    @Test
    public void searchesTweetsUsersAndNearby() throws Exception {
        // The three matches come back with the highest id first: 5006, 5005, 5002.
        List<Status> found = Status.parseSearchResult((JsonObject) parse(run("SearchTweets", "q", "#baking", "count", 10)));
        assertEquals(Arrays.asList("5006", "5005", "5002"), ids(found));

        JsonArray users = (JsonArray) parse(run("SearchUser", "q", "car"));
        assertEquals(1, users.length());
        assertEquals("carol", users.getObject(0).getString("screen_name"));

        // The key latitue is sent as written. At 24.80, 120.97 with radius 5 the search finds
        // 5005, and the same query around 25.03, 121.56 without a count finds no status.
        List<Status> nearby = Status.parseSearchResult((JsonObject) parse(run("SearchLocations", "q", "workbench",
                "latitue", 24.80, "longitude", 120.97, "radius", 5, "count", 20)));
        assertEquals(Arrays.asList("5005"), ids(nearby));
        assertEquals(0, ((JsonObject) parse(run("SearchLocations", "q", "workbench", "latitue", 25.03,
                "longitude", 121.56, "radius", 5))).getArray("statuses").length());
    }

    @Test
    public void readsUsersListsAndTimelines() throws Exception {
        // These calls use the wrapper directly with the same signed-in account, not the
        // dispatcher.
        TwitterApiWrapper wrapper = new TwitterApiWrapper(context, new TwitterAccount(context));
        TwitterUser dave = wrapper.showUser(null, "1004");
        assertEquals("dave", dave.getScreenName());
        assertFalse(dave.isFollowing());
        assertEquals("5005", dave.getStatus().getId());
        // findFriendSuggestions matches this contact's email and mobile, and exactly one
        // suggestion, user 1004, is expected before befriend follows that user.
        ContactData contact = new ContactData(7);
        contact.emailsList.add("dave@example.com");
        contact.mobilesList.add("+15550001002");
        List<FriendSuggestion> suggestions = wrapper.findFriendSuggestions(new ContactData[] {contact});
        assertEquals(1, suggestions.size());
        assertEquals("1004", suggestions.get(0).getFriendUID());
        assertTrue(wrapper.befriend("1004").isFollowing());
        // getFriendIds returns an array, which is wrapped so it compares with the expected list
        // element by element.
        assertEquals(Arrays.asList("1002", "1003", "1004"), Arrays.asList(wrapper.getFriendIds("1001")));
        // lookupUsersById takes the ids as one comma-joined string.
        assertEquals(2, wrapper.lookupUsersById("1002,1003").size());

        JsonArray members = ((JsonObject) parse(run("GetUserLists", "user_id", "7001"))).getArray("users");
        assertEquals("bob", members.getObject(0).getString("screen_name"));
        assertEquals(2, members.length());
        Status tweet = new Status((JsonObject) parse(run("GetTweetById", "id", "5004")), null);
        assertTrue(tweet.getItems().get(0) instanceof TweetEntity.MediaEntity);
        List<Trend> trends = Trend.parseTrends((JsonArray) parse(run("GetWoeidTrends", "id", "1")));
        assertEquals("#baking", trends.get(0).name);
        assertEquals("Friends", wrapper.getLists().get(0).getName());

        // A count of 3 limits the home timeline to its three highest ids.
        assertEquals(Arrays.asList("5007", "5006", "5005"), ids(wrapper.getHomeTimeline(3, true)));
        assertEquals(Arrays.asList("5007", "5003"), ids(wrapper.getReplies(20, true)));
        assertEquals(Arrays.asList("5007", "5004", "5002"), ids(wrapper.getUserTimeline("1002", 20, null, false, true)));
        // With 5002 and 5004 passed as the two bounds, the result holds 5004 and 5003 but not
        // 5002.
        assertEquals(Arrays.asList("5004", "5003"), ids(wrapper.getListTimelineFor("7001", "5002", "5004", 20, true, true)));
    }

    /**
     * Only the token secret is changed, so the failure Message carries what 0, the status 401 in
     * arg1, and an OperationException that TokenExpiry reports as expired.
     */
    @Test
    public void badTokenIsRejectedAsExpired() throws Exception {
        HashMap<String, String> credentials = AuthLoader.loadAccount(context).buildParams();
        credentials.put("oauth_token_secret", "wrong-secret");
        Message msg = run("GetHomeTimeline", credentials);
        assertEquals(0, msg.what);
        assertEquals(401, msg.arg1);
        assertTrue(TokenExpiry.isTokenExpired((OperationException) msg.obj, context));
    }

    @Test
    public void emptyOrOverlongStatusFailsBeforeAnyRequest() throws Exception {
        // Stopping the server first means these failures can only come from checks made before any
        // request. Both failures carry arg1 1.
        api.stop();
        Message empty = run("UpdateTweet", "status", "");
        // A zero-filled char array of length 141 becomes 141 'a' characters, one over the 140
        // named in the message.
        Message overlong = run("UpdateTweet", "status", new String(new char[141]).replace('\0', 'a'));
        assertEquals(1, empty.arg1);
        assertEquals("empty status", ((OperationException) empty.obj).getMessage());
        assertEquals(1, overlong.arg1);
        assertEquals("Status must be 140 characters or less", ((OperationException) overlong.obj).getMessage());
    }

    @Test
    public void unknownOperationGivesWhatZero() {
        // An operation name the dispatcher does not know comes back with what 0 and an
        // IllegalAccessException in obj.
        Message msg = run("DestroyTweet", "id", "5001");
        assertEquals(0, msg.what);
        assertTrue(msg.obj instanceof IllegalAccessException);
    }

    @Test
    public void cancelledUploadStops() throws Exception {
        // a server that takes the upload and never answers
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Port 0 above lets the system pick a free port, and this property sends the upload to it;
        // tearDown clears the property.
        System.setProperty("twitter.api.url", "http://127.0.0.1:" + silent.getLocalPort());
        String path = imageFile(64, 64);
        HashMap<String, String> credentials = AuthLoader.loadAccount(context).buildParams();
        // A one-element array lets the lambda pass the Message back, and join makes that write
        // visible to this thread.
        Message[] result = new Message[1];
        Thread upload = new Thread(() -> result[0] = run("UpdateTweetWithPhoto", credentials, "status", "Pier",
                "filename", path, "context", context, "item_id", "up-2"));
        upload.start();
        // accept blocks until the upload connects, and readRequest consumes the whole request, so
        // the cancel comes only after the upload has been sent.
        Socket accepted = silent.accept();
        readRequest(accepted.getInputStream());
        // The cancel uses a new TwitterConnector and finds the upload by the item_id it was given.
        new TwitterConnector().cancel("up-2");
        // Waits at most ten seconds; if the thread is still blocked, result[0] stays null and the
        // assertion below throws.
        upload.join(10000);
        accepted.close();
        silent.close();
        // The cancelled upload's Message has what 0 and arg1 1000.
        assertEquals(0, result[0].what);
        assertEquals(1000, result[0].arg1);
    }
}
