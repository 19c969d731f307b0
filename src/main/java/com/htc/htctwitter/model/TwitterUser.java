/*
 * Builds a user profile from JSON and turns the URL strings into URI values. Unless a status is
 * passed in, it also builds the user's embedded status and gives it this user. Lists of users come
 * either from a plain array or from a lookup result. A lookup result is keyed first by kind
 * (screen_name, email, phone) and then by each queried value. Email and phone lookups copy the
 * queried value onto the user.
 */
package com.htc.htctwitter.model;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import com.htc.sphere.exception.OperationException;
import com.htc.sphere.json.JsonArray;
import com.htc.sphere.json.JsonObject;

public class TwitterUser {
    private String idStr;
    private String name;
    private String screenName;
    private String location;
    private String description;
    private URI profileImageUrl;
    private boolean profileUseBackgroundImage = false;
    private String profileBackgroundImageUrl = null;
    private URI url = null;
    private Status status;
    private boolean protectedAccount;
    private int followersCount ;
    private int friendsCount;
    private int listedCount;
    private boolean following = false;
    private String email = "";
    private String phone = "";
    private boolean defaultProfile = false;
    private boolean selected = false;

    /**
     * A non-null status argument is stored as given, and any status field in the JSON is then
     * ignored. With null, the embedded status object is parsed, if present, and built with this
     * user.
     */
    public TwitterUser(JsonObject obj, Status status) throws OperationException {
        if (obj == null){
            throw new OperationException(5, "empty obj");
        }

        idStr = obj.getString("id_str");
        name = obj.getString("name");
        screenName = obj.getString("screen_name");
        location = obj.getString("location");
        description = obj.getString("description");
        final String profileImageUrlStr = obj.getString("profile_image_url");
        // A null or malformed URL string leaves profileImageUrl null, because parseUri swallows
        // URISyntaxException.
        profileImageUrl = (profileImageUrlStr == null) ? null : parseUri(profileImageUrlStr);
        profileUseBackgroundImage = obj.optBoolean("profile_use_background_image", false);
        // The background image URL is read only when the profile says it uses a background image;
        // otherwise it stays null.
        if (profileUseBackgroundImage){
            profileBackgroundImageUrl = obj.getString("profile_background_image_url_https");
        }
        final String urlStr = obj.getString("url");
        url = (urlStr == null) ? null : parseUri(urlStr);
        protectedAccount = obj.getBoolean("protected");
        followersCount = obj.getInt("followers_count");
        friendsCount = obj.getInt("friends_count");
        following = obj.getBoolean("following");
        listedCount = 0;

        if (status == null) {
            JsonObject statusObj = obj.getObject("status");
            this.status = (statusObj == null) ? null : new Status(statusObj, this);
        } else {
            this.status = status;
        }
    }

    /**
     * Returns null instead of throwing when the string is not a valid URI.
     */
    private URI parseUri(final String verifiedUrl) {
        URI url = null;
        try {
            url = new URI(verifiedUrl);
        } catch (URISyntaxException ignored) {
        }
        return url;
    }

    /**
     * A null array throws with code 5, and null entries are skipped. Each user parses its own
     * embedded status, because null is passed in as the status.
     */
    public static List<TwitterUser> parseList(JsonArray objectArray) throws OperationException{
        if (objectArray == null){
            throw new OperationException(5, "empty objectArray");
        }
        List<TwitterUser> objs = new ArrayList<TwitterUser>();
        int count = objectArray.length();
        for (int i = 0; i < count; i++){
            JsonObject obj = objectArray.getObject(i);
            if (obj != null){
                objs.add(new TwitterUser(obj, null));
            }
        }
        return objs;
    }

    /**
     * Each of the three lookups is skipped when its value list is null or empty, or when its
     * section is missing from the result. Users are appended in this order: screen names, then
     * emails, then phones. A person matched under more than one kind appears once for each match.
     */
    public static List<TwitterUser> lookupUsers(JsonObject obj,
             ArrayList<String> screenNames,
             ArrayList<String> emails,
             ArrayList<String> phones) throws OperationException{

        if (obj == null){
            throw new OperationException(5, "empty result");
        }

        List<TwitterUser> users = new ArrayList<TwitterUser>();

        JsonObject emailobj = obj.getObject("email");
        JsonObject phoneobj = obj.getObject("phone");

        // These strings tell addLookupResults which field, if any, receives the queried value. The
        // screen-name string matches neither branch, so only the parsed profile is kept.
        String operation = "lookup screnn_name";
        addLookupResults(users, screenNames, obj.getObject("screen_name"), operation);

        operation = "lookup mail";
        addLookupResults(users, emails, emailobj, operation);

        operation = "lookup phone";
        addLookupResults(users, phones, phoneobj, operation);

        return users;
    }

    /**
     * Looks up each queried value in the section object and skips values that have no entry. For
     * example, querying two emails when only one is registered adds one user, whose email is set
     * to that address.
     */
    private static void addLookupResults(final List<TwitterUser> target, ArrayList<String> src,
           JsonObject obj,  String operation) throws OperationException{
        if(src == null || src.isEmpty() || obj == null){
            return;
        }

        for (String item : src){
            JsonObject screennameobj = obj.getObject(item);
            if (screennameobj != null){
                final TwitterUser twitterUser = new TwitterUser(screennameobj, null);
                if ("lookup mail" == operation){
                    twitterUser.email = item;
                }else if ("lookup phone" == operation){
                    twitterUser.phone = item;
                }
                target.add(twitterUser);
            }
        }
    }
    public String getDescription(){
        return description;
    }

    public void setSelected(boolean select){
        selected = select;
    }

    public String getIdStr(){
        return idStr;
    }

    public String getLocation(){
        return location;
    }

    public String getName(){
        return name;
    }

    public URI getProfileImageUrl(){
        return profileImageUrl;
    }

    public String getScreenName(){
        return screenName;
    }

    public Status getStatus(){
        return status;
    }

    public boolean isFollowing(){
        return following;
    }

    public String getEmail(){
        return email;
    }

    public String getPhone(){
        return phone;
    }

    @Override
    public String toString(){
        return name;
    }
}
