package com.htc.sphere.data;

/**
 * One contact to mirror: its source id, its profile, its latest post and its full-size image.
 */
public class Person {

    public final String id;
    private final Profile profile = new Profile();
    private Feed feed;
    private String imageUrl;

    public Person(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Profile getProfile() {
        return profile;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
