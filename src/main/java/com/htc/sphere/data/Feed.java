package com.htc.sphere.data;

/**
 * A person's latest post: its text and when it was written (milliseconds).
 */
public class Feed {

    private String text;
    private long timestamp;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
