package com.htc.sphere.data;

/**
 * A person's names and avatar. The screen name is the profile id, the nickname and the user name;
 * the user's full name is the display name.
 */
public class Profile {

    public String id;
    public String name;
    public String displayName;
    public String nickname;
    private String avatarUrl;

    public String getUserName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setScreenName(String screenName) {
        id = screenName;
        nickname = screenName;
        name = screenName;
    }

    public void setName(String name) {
        displayName = name;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
