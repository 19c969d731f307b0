// Stand-in for the Twitter REST API 1.1 (a server these machines can't reach): a loopback HTTP
// server with only the endpoints and parameters the API engine uses. It loads users, follows,
// lists and tweets from /twitter-api-data.json, keeps what is posted in memory, and checks each
// request's OAuth 1.0 HMAC-SHA1 signature with the app's consumer pair and the user's token secret.
package standin;

import com.htc.htctwitter.account.ConsumerKeys;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class TwitterApiServer implements HttpHandler {
    private static final String AUTH_ERROR = "Could not authenticate with OAuth.";
    private static final Pattern HASHTAG = Pattern.compile("(?<![\\w&])#(\\w+)");
    private static final Pattern MENTION = Pattern.compile("(?<!\\w)@(\\w+)");
    private static final Pattern URL = Pattern.compile("https?://\\S+");

    static class User {
        long id;
        String screenName, name, email, phone, location, description, image, token, secret;
        Set<Long> following = new LinkedHashSet<Long>();
    }

    static class Tweet {
        long id, userId, mediaId;
        String text, createdAt;
        Tweet retweetOf, replyTo;
        Double lat, lon;
        int mediaW, mediaH;
    }

    static class TweetList {
        long id, owner;
        String name, slug, description, mode;
        List<Long> members = new ArrayList<Long>();
    }

    static class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer server;
    private final Map<Long, User> users = new LinkedHashMap<Long, User>();
    private final TreeMap<Long, Tweet> tweets = new TreeMap<Long, Tweet>();
    private final List<TweetList> lists = new ArrayList<TweetList>();
    private final Map<Long, String> places = new HashMap<Long, String>();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
    private long nextId = 0;

    /**
     * Binds 127.0.0.1 at the given port, 0 for any free one.
     */
    public TwitterApiServer(int port) throws Exception {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        load(new JSONObject(new String(readAll(getClass().getResourceAsStream("/twitter-api-data.json")), "UTF-8")));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void load(JSONObject data) throws Exception {
        JSONArray array = data.getJSONArray("users");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            User u = new User();
            u.id = o.getLong("id");
            u.screenName = o.getString("screen_name");
            u.name = o.getString("name");
            u.email = o.getString("email");
            u.phone = o.getString("phone");
            u.location = o.getString("location");
            u.description = o.getString("description");
            u.image = o.getString("profile_image_url");
            u.token = o.getString("token");
            u.secret = o.getString("token_secret");
            JSONArray following = o.getJSONArray("following");
            for (int j = 0; j < following.length(); j++) {
                u.following.add(following.getLong(j));
            }
            users.put(u.id, u);
        }
        array = data.getJSONArray("lists");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            TweetList l = new TweetList();
            l.id = o.getLong("id");
            l.owner = o.getLong("owner");
            l.name = o.getString("name");
            l.slug = o.getString("slug");
            l.description = o.getString("description");
            l.mode = o.getString("mode");
            JSONArray members = o.getJSONArray("members");
            for (int j = 0; j < members.length(); j++) {
                l.members.add(members.getLong(j));
            }
            lists.add(l);
        }
        array = data.getJSONArray("tweets");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Tweet t = new Tweet();
            t.id = o.getLong("id");
            t.userId = o.getLong("user");
            t.createdAt = o.getString("created_at");
            t.text = o.optString("text", null);
            t.retweetOf = tweets.get(o.optLong("retweet_of"));
            t.replyTo = tweets.get(o.optLong("in_reply_to"));
            if (o.has("lat")) {
                t.lat = o.getDouble("lat");
                t.lon = o.getDouble("long");
            }
            JSONObject media = o.optJSONObject("media");
            if (media != null) {
                t.mediaId = t.id * 10;
                t.mediaW = media.getInt("w");
                t.mediaH = media.getInt("h");
            }
            tweets.put(t.id, t);
        }
        nextId = tweets.lastKey();
        array = data.getJSONArray("places");
        for (int i = 0; i < array.length(); i++) {
            places.put(array.getJSONObject(i).getLong("woeid"), array.getJSONObject(i).getString("name"));
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object out;
        try {
            synchronized (this) {
                out = route(ex);
            }
        } catch (Exception e) {
            code = e instanceof ApiError ? ((ApiError) e).code : 400;
            // Errors come back as one object holding error and request. Twitter instead answers an
            // errors array whose objects each carry a numeric code and a message.
            out = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + ",\"request\":"
                    + JSONObject.quote(ex.getRequestURI().getPath()) + "}";
        }
        byte[] body = out.toString().getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private Object route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = new HashMap<String, String>();
        addPairs(ex.getRequestURI().getRawQuery(), p);
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) {
            addPairs(new String(body, "UTF-8"), p);
        }
        // multipart parts are not signed
        Map<String, String> signed = new HashMap<String, String>(p);
        byte[] media = type.startsWith("multipart/form-data") ? readMultipart(body, type, p) : null;
        User me = authenticate(ex.getRequestMethod(), path, ex.getRequestHeaders().getFirst("Authorization"), signed);

        String name = path.startsWith("/1.1/") && path.endsWith(".json") ? path.substring(5, path.length() - 5) : "";
        if ("POST".equals(ex.getRequestMethod())) {
            if (name.equals("statuses/update")) {
                return tweetJson(post(me, p, 0, 0, 0), me, true);
            } else if (name.equals("statuses/update_with_media")) {
                BufferedImage image = media == null ? null : ImageIO.read(new ByteArrayInputStream(media));
                if (image == null) {
                    throw new ApiError(400, "Missing or invalid media.");
                }
                return tweetJson(post(me, p, ++nextId, image.getWidth(), image.getHeight()), me, true);
            } else if (name.equals("friendships/create")) {
                User u = user(p);
                if (u == me) {
                    throw new ApiError(403, "You can't follow yourself.");
                }
                me.following.add(u.id);
                return userJson(u, me, false);
            }
        } else if (name.equals("statuses/home_timeline")) {
            return page(p, me, 20, t -> t.userId == me.id || me.following.contains(t.userId));
        } else if (name.equals("statuses/mentions_timeline")) {
            return page(p, me, 20, t -> t.userId != me.id && mentioned(text(t)).contains(me));
        } else if (name.equals("statuses/user_timeline")) {
            User u = user(p);
            return page(p, me, 20, t -> t.userId == u.id);
        } else if (name.equals("lists/statuses")) {
            TweetList l = list(p);
            return page(p, me, 20, t -> l.members.contains(t.userId));
        } else if (name.equals("lists/list")) {
            JSONArray out = new JSONArray();
            for (TweetList l : lists) {
                if (l.owner == me.id) {
                    out.put(listJson(l, me));
                }
            }
            return out;
        } else if (name.equals("lists/members")) {
            JSONArray out = new JSONArray();
            for (long id : list(p).members) {
                out.put(userJson(users.get(id), me, true));
            }
            return cursored("users", out);
        } else if (name.equals("statuses/show")) {
            Tweet t = tweets.get(Long.parseLong(String.valueOf(p.get("id"))));
            if (t == null) {
                throw new ApiError(404, "No status found with that ID.");
            }
            JSONObject out = tweetJson(t, me, true);
            Tweet mine = myRetweet(t, me);
            if ("1".equals(p.get("include_my_retweet")) && mine != null) {
                out.put("current_user_retweet", new JSONObject().put("id", mine.id).put("id_str", "" + mine.id));
            }
            return out;
        } else if (name.equals("friends/ids") || name.equals("followers/ids")) {
            User u = user(p);
            JSONArray ids = new JSONArray();
            for (User other : users.values()) {
                if (name.startsWith("friends") ? u.following.contains(other.id) : other.following.contains(u.id)) {
                    ids.put(other.id);
                }
            }
            return cursored("ids", ids);
        } else if (name.equals("users/show")) {
            return userJson(user(p), me, true);
        } else if (name.equals("users/lookup")) {
            return lookup(p, me);
        } else if (name.equals("users/search")) {
            String q = required(p, "q").toLowerCase(Locale.US);
            // Every matching user comes back in one answer, with no page or count. Twitter's
            // users/search returns at most 20 users a page.
            JSONArray out = new JSONArray();
            for (User u : users.values()) {
                if (u.screenName.toLowerCase(Locale.US).contains(q) || u.name.toLowerCase(Locale.US).contains(q)) {
                    out.put(userJson(u, me, true));
                }
            }
            return out;
        } else if (name.equals("search/tweets")) {
            return search(p, me);
        } else if (name.equals("trends/place")) {
            return trends(Long.parseLong(String.valueOf(p.get("id"))));
        }
        throw new ApiError(404, "Sorry, that page does not exist");
    }

    private User authenticate(String method, String path, String header, Map<String, String> params) throws Exception {
        Map<String, String> oauth = new HashMap<String, String>();
        if (header != null && header.startsWith("OAuth ")) {
            addPairs(header.substring(6).replace("\"", "").replace(", ", "&").replace(",", "&"), oauth);
        }
        String signature = oauth.remove("oauth_signature");
        User user = null;
        for (User u : users.values()) {
            if (u.token.equals(oauth.get("oauth_token"))) {
                user = u;
            }
        }
        ConsumerKeys keys = new ConsumerKeys();
        // Only the token, the consumer key and the signature are checked. oauth_timestamp and
        // oauth_nonce are signed but never compared with anything. Twitter refuses a request whose
        // timestamp is far from its clock.
        if (user == null || signature == null || !keys.getConsumerKey().equals(oauth.get("oauth_consumer_key"))) {
            throw new ApiError(401, AUTH_ERROR);
        }
        TreeSet<String> pairs = new TreeSet<String>();
        Map<String, String> all = new HashMap<String, String>(params);
        all.putAll(oauth);
        for (Map.Entry<String, String> e : all.entrySet()) {
            pairs.add(encode(e.getKey()) + "=" + encode(e.getValue()));
        }
        String base = method + "&" + encode(getBaseUrl() + path) + "&" + encode(String.join("&", pairs));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((encode(keys.getConsumerSecret()) + "&" + encode(user.secret)).getBytes("UTF-8"), "HmacSHA1"));
        if (!Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8"))).equals(signature)) {
            throw new ApiError(401, AUTH_ERROR);
        }
        return user;
    }

    private Tweet post(User me, Map<String, String> p, long mediaId, int w, int h) throws ApiError {
        String status = p.get("status");
        if (mediaId == 0 && (status == null || status.isEmpty())) {
            throw new ApiError(403, "Missing required parameter: status.");
        }
        // Length is counted in Java chars against a fixed 140, and a repeat of an earlier status
        // is accepted. Twitter allows 280 weighted characters, counts each link at a fixed t.co
        // length and refuses a duplicate of a recent status.
        if (status != null && status.length() > 140) {
            throw new ApiError(403, "Status is over 140 characters.");
        }
        Tweet t = new Tweet();
        t.id = ++nextId;
        t.userId = me.id;
        t.text = status == null ? "" : status;
        t.createdAt = dateFormat.format(new Date());
        if (p.get("in_reply_to_status_id") != null) {
            t.replyTo = tweets.get(Long.parseLong(p.get("in_reply_to_status_id")));
        }
        if (p.get("lat") != null && p.get("long") != null) {
            t.lat = Double.parseDouble(p.get("lat"));
            t.lon = Double.parseDouble(p.get("long"));
        }
        t.mediaId = mediaId;
        t.mediaW = w;
        t.mediaH = h;
        tweets.put(t.id, t);
        return t;
    }

    /**
     * Newest first, with since_id, max_id, count, include_rts and include_entities.
     */
    private JSONArray page(Map<String, String> p, User me, int defaultCount, Predicate<Tweet> keep) throws Exception {
        long since = p.get("since_id") == null ? 0 : Long.parseLong(p.get("since_id"));
        long max = p.get("max_id") == null ? Long.MAX_VALUE : Long.parseLong(p.get("max_id"));
        int count = p.get("count") == null ? 0 : Integer.parseInt(p.get("count"));
        count = count > 0 ? count : defaultCount;
        boolean rts = !"0".equals(p.get("include_rts")) && !"false".equals(p.get("include_rts"));
        boolean entities = !"0".equals(p.get("include_entities")) && !"false".equals(p.get("include_entities"));
        JSONArray out = new JSONArray();
        for (Tweet t : tweets.descendingMap().values()) {
            // count is applied after include_rts has dropped retweets, so a page can still fill,
            // and count has no upper limit. Twitter's timelines apply count before dropping
            // retweets, so they may return fewer, and cap count at 200.
            if (out.length() < count && t.id > since && t.id <= max && (rts || t.retweetOf == null) && keep.test(t)) {
                out.put(tweetJson(t, me, entities));
            }
        }
        return out;
    }

    private JSONObject search(Map<String, String> p, User me) throws Exception {
        String q = required(p, "q");
        String[] terms = q.toLowerCase(Locale.US).trim().split("\\s+");
        double[] geo = null;
        if (p.get("geocode") != null) {
            String[] g = p.get("geocode").split(",");
            double radius = Double.parseDouble(g[2].replaceAll("[a-z]", ""));
            geo = new double[]{Double.parseDouble(g[0]), Double.parseDouble(g[1]), g[2].endsWith("mi") ? radius * 1.609344 : radius};
        }
        final double[] area = geo;
        JSONArray statuses = page(p, me, 15, t -> {
            String text = text(t).toLowerCase(Locale.US);
            for (String term : terms) {
                if (!text.contains(term)) {
                    return false;
                }
            }
            return area == null || (t.lat != null && distanceKm(t.lat, t.lon, area[0], area[1]) <= area[2]);
        });
        return new JSONObject().put("statuses", statuses)
                .put("search_metadata", new JSONObject().put("query", q).put("count", statuses.length()));
    }

    private Object lookup(Map<String, String> p, User me) throws Exception {
        boolean map = "1".equals(p.get("map")) || "true".equals(p.get("map"));
        JSONObject byKind = new JSONObject();
        JSONArray found = new JSONArray();
        // email, phone and map are accepted here. Twitter's users/lookup takes only user_id and
        // screen_name, with at most 100 values a request.
        for (String kind : new String[]{"user_id", "screen_name", "email", "phone"}) {
            if (p.get(kind) == null) {
                continue;
            }
            JSONObject matches = new JSONObject();
            for (String key : p.get(kind).split(",")) {
                User match = null;
                for (User u : users.values()) {
                    if (kind.equals("user_id") ? key.trim().equals("" + u.id)
                            : kind.equals("screen_name") ? key.trim().equalsIgnoreCase(u.screenName)
                            : kind.equals("email") ? key.trim().equalsIgnoreCase(u.email)
                            : digits(key).length() > 0 && digits(key).equals(digits(u.phone))) {
                        match = u;
                    }
                }
                if (key.trim().length() > 0) {
                    matches.put(key.trim(), match == null ? JSONObject.NULL : userJson(match, me, true));
                }
                if (match != null) {
                    found.put(userJson(match, me, true));
                }
            }
            byKind.put(kind, matches);
        }
        if (!map && found.length() == 0) {
            throw new ApiError(404, "No user matches for specified terms.");
        }
        return map ? byKind : found;
    }

    private JSONArray trends(long woeid) throws Exception {
        if (!places.containsKey(woeid)) {
            throw new ApiError(404, "Sorry, that page does not exist");
        }
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (Tweet t : tweets.values()) {
            if (t.retweetOf == null) {
                Set<String> tags = new LinkedHashSet<String>();
                Matcher m = HASHTAG.matcher(text(t));
                while (m.find()) {
                    tags.add(m.group(1).toLowerCase(Locale.US));
                }
                for (String tag : tags) {
                    counts.put(tag, counts.containsKey(tag) ? counts.get(tag) + 1 : 1);
                }
            }
        }
        List<Map.Entry<String, Integer>> ranked = new ArrayList<Map.Entry<String, Integer>>(counts.entrySet());
        ranked.sort((a, b) -> b.getValue() - a.getValue());
        JSONArray trends = new JSONArray();
        // At most the top 10 tags are returned. Twitter's trends/place gives up to 50 trends.
        for (Map.Entry<String, Integer> e : ranked.subList(0, Math.min(10, ranked.size()))) {
            trends.put(new JSONObject().put("name", "#" + e.getKey()).put("query", "%23" + e.getKey())
                    .put("tweet_volume", e.getValue()));
        }
        JSONObject location = new JSONObject().put("name", places.get(woeid)).put("woeid", woeid);
        return new JSONArray().put(new JSONObject().put("trends", trends)
                .put("as_of", dateFormat.format(new Date())).put("locations", new JSONArray().put(location)));
    }

    private User user(Map<String, String> p) throws ApiError {
        for (User u : users.values()) {
            if (p.get("user_id") != null ? p.get("user_id").equals("" + u.id) : u.screenName.equalsIgnoreCase(p.get("screen_name"))) {
                return u;
            }
        }
        throw new ApiError(404, "User not found.");
    }

    private TweetList list(Map<String, String> p) throws ApiError {
        for (TweetList l : lists) {
            User owner = users.get(l.owner);
            if (p.get("list_id") != null ? p.get("list_id").equals("" + l.id)
                    : l.slug.equals(p.get("slug")) && (p.get("owner_id") != null ? p.get("owner_id").equals("" + l.owner)
                    : owner.screenName.equalsIgnoreCase(p.get("owner_screen_name")))) {
                return l;
            }
        }
        throw new ApiError(404, "List not found.");
    }

    private Tweet myRetweet(Tweet t, User me) {
        for (Tweet other : tweets.values()) {
            if (other.retweetOf == t && other.userId == me.id) {
                return other;
            }
        }
        return null;
    }

    private int retweetCount(Tweet t) {
        int count = 0;
        for (Tweet other : tweets.values()) {
            count += other.retweetOf == t ? 1 : 0;
        }
        return count;
    }

    private static String mediaLink(Tweet t) {
        return "https://t.co/m" + t.mediaId;
    }

    /**
     * The text as the API gives it: "RT @name: " before a retweet, the media link after a photo.
     */
    private String text(Tweet t) {
        if (t.retweetOf != null) {
            return "RT @" + users.get(t.retweetOf.userId).screenName + ": " + text(t.retweetOf);
        }
        return t.mediaId == 0 ? t.text : (t.text.isEmpty() ? "" : t.text + " ") + mediaLink(t);
    }

    private List<User> mentioned(String text) {
        List<User> out = new ArrayList<User>();
        Matcher m = MENTION.matcher(text);
        while (m.find()) {
            for (User u : users.values()) {
                if (u.screenName.equalsIgnoreCase(m.group(1))) {
                    out.add(u);
                }
            }
        }
        return out;
    }

    private JSONObject tweetJson(Tweet t, User me, boolean withEntities) throws Exception {
        User author = users.get(t.userId);
        Tweet original = t.retweetOf != null ? t.retweetOf : t;
        String text = text(t);
        // favorite_count and favorited are always 0 and false, and source is always "web". Twitter
        // reports each tweet's own values.
        JSONObject o = new JSONObject()
                .put("created_at", t.createdAt).put("id", t.id).put("id_str", "" + t.id).put("text", text)
                .put("source", "web").put("truncated", false)
                .put("user", userJson(author, me, false))
                .put("retweet_count", retweetCount(original)).put("favorite_count", 0).put("favorited", false)
                .put("retweeted", myRetweet(original, me) != null);
        Tweet reply = t.replyTo;
        o.put("in_reply_to_status_id", reply == null ? JSONObject.NULL : reply.id)
                .put("in_reply_to_status_id_str", reply == null ? JSONObject.NULL : "" + reply.id)
                .put("in_reply_to_user_id", reply == null ? JSONObject.NULL : reply.userId)
                .put("in_reply_to_user_id_str", reply == null ? JSONObject.NULL : "" + reply.userId)
                .put("in_reply_to_screen_name", reply == null ? JSONObject.NULL : users.get(reply.userId).screenName);
        if (t.lat != null) {
            o.put("geo", new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(t.lat).put(t.lon)));
            o.put("coordinates", new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(t.lon).put(t.lat)));
        } else {
            o.put("geo", JSONObject.NULL).put("coordinates", JSONObject.NULL);
        }
        if (t.retweetOf != null) {
            o.put("retweeted_status", tweetJson(t.retweetOf, me, withEntities));
        }
        if (withEntities) {
            o.put("entities", entities(t, text));
        }
        return o;
    }

    private JSONObject entities(Tweet t, String text) throws Exception {
        JSONArray hashtags = new JSONArray(), urls = new JSONArray(), mentions = new JSONArray(), media = new JSONArray();
        Matcher m = HASHTAG.matcher(text);
        while (m.find()) {
            hashtags.put(new JSONObject().put("text", m.group(1)).put("indices", indices(m)));
        }
        m = MENTION.matcher(text);
        while (m.find()) {
            for (User u : mentioned(m.group())) {
                mentions.put(new JSONObject().put("screen_name", u.screenName).put("name", u.name)
                        .put("id", u.id).put("id_str", "" + u.id).put("indices", indices(m)));
            }
        }
        m = URL.matcher(text);
        while (m.find()) {
            String url = m.group();
            if (t.mediaId != 0 && url.equals(mediaLink(t))) {
                User author = users.get(t.userId);
                String image = "pbs.twimg.com/media/" + t.mediaId + ".jpg";
                media.put(new JSONObject().put("id", t.mediaId).put("id_str", "" + t.mediaId).put("type", "photo")
                        .put("url", url).put("display_url", "pic.twitter.com/m" + t.mediaId)
                        .put("expanded_url", "https://twitter.com/" + author.screenName + "/status/" + t.id + "/photo/1")
                        .put("media_url", "http://" + image).put("media_url_https", "https://" + image)
                        .put("indices", indices(m)).put("sizes", new JSONObject()
                                .put("thumb", new JSONObject().put("w", 150).put("h", 150).put("resize", "crop"))
                                .put("small", size(t, 680)).put("medium", size(t, 1200)).put("large", size(t, 2048))));
            } else {
                // A link stays as typed, both as url and as expanded_url, and the text is not
                // rewritten. Twitter wraps each link in a t.co address, gives that as url and puts
                // the typed link in expanded_url.
                urls.put(new JSONObject().put("url", url).put("expanded_url", url)
                        .put("display_url", url.replaceFirst("^https?://", "")).put("indices", indices(m)));
            }
        }
        JSONObject o = new JSONObject().put("hashtags", hashtags).put("urls", urls).put("user_mentions", mentions);
        return t.mediaId != 0 ? o.put("media", media) : o;
    }

    private static JSONObject size(Tweet t, int limit) throws Exception {
        double scale = Math.min(1.0, (double) limit / Math.max(t.mediaW, t.mediaH));
        return new JSONObject().put("w", (int) Math.round(t.mediaW * scale)).put("h", (int) Math.round(t.mediaH * scale))
                .put("resize", "fit");
    }

    /**
     * Offsets are Java UTF-16 char positions. Twitter counts Unicode code points, so each emoji or
     * other supplementary character before an entity shifts these indices one higher than
     * Twitter's.
     */
    private static JSONArray indices(Matcher m) {
        return new JSONArray().put(m.start()).put(m.end());
    }

    private JSONObject userJson(User u, User me, boolean withStatus) throws Exception {
        int followers = 0, statuses = 0;
        Tweet last = null;
        for (User other : users.values()) {
            followers += other.following.contains(u.id) ? 1 : 0;
        }
        for (Tweet t : tweets.values()) {
            if (t.userId == u.id) {
                statuses++;
                last = t;
            }
        }
        // url is always null, protected always false and listed_count always 0, where Twitter
        // gives each user's own values.
        JSONObject o = new JSONObject()
                .put("id", u.id).put("id_str", "" + u.id).put("name", u.name).put("screen_name", u.screenName)
                .put("location", u.location).put("description", u.description).put("url", JSONObject.NULL)
                .put("profile_image_url", u.image).put("profile_image_url_https", u.image.replaceFirst("^http:", "https:"))
                .put("profile_use_background_image", false).put("protected", false)
                .put("followers_count", followers).put("friends_count", u.following.size())
                .put("statuses_count", statuses).put("listed_count", 0)
                .put("following", me.following.contains(u.id));
        if (withStatus && last != null) {
            JSONObject status = tweetJson(last, me, true);
            status.remove("user");
            o.put("status", status);
        }
        return o;
    }

    private JSONObject listJson(TweetList l, User me) throws Exception {
        User owner = users.get(l.owner);
        return new JSONObject().put("id", l.id).put("id_str", "" + l.id).put("name", l.name).put("slug", l.slug)
                .put("full_name", "@" + owner.screenName + "/" + l.slug).put("description", l.description)
                .put("mode", l.mode).put("member_count", l.members.size()).put("subscriber_count", 0)
                .put("uri", "/" + owner.screenName + "/lists/" + l.slug).put("user", userJson(owner, me, false));
    }

    /**
     * Every answer is one page, with all cursors fixed at 0. Twitter pages friend and follower ids
     * 5000 at a time and list members 20 at a time by default.
     */
    private static JSONObject cursored(String key, JSONArray items) throws Exception {
        return new JSONObject().put(key, items).put("next_cursor", 0).put("next_cursor_str", "0")
                .put("previous_cursor", 0).put("previous_cursor_str", "0");
    }

    private static String required(Map<String, String> p, String key) throws ApiError {
        String value = p.get(key);
        if (value == null || value.trim().isEmpty()) {
            throw new ApiError(400, "Missing or invalid parameter: " + key + ".");
        }
        return value;
    }

    private static String digits(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Percent-encoding as OAuth 1.0 wants it (RFC 3986 unreserved characters kept).
     */
    private static String encode(String s) throws IOException {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static void addPairs(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /**
     * Puts the text parts into params and returns the bytes of the file part, if any.
     */
    private static byte[] readMultipart(byte[] body, String type, Map<String, String> params) throws IOException {
        String boundary = type.substring(type.indexOf("boundary=") + 9);
        byte[] file = null;
        for (String part : new String(body, "ISO-8859-1").split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
            if (!name.find()) {
                continue;
            }
            String content = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            if (part.substring(0, head).contains("filename=")) {
                file = content.getBytes("ISO-8859-1");
            } else {
                params.put(name.group(1), new String(content.getBytes("ISO-8859-1"), "UTF-8"));
            }
        }
        return file;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
