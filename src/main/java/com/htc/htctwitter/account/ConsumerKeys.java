/*
 * Supplies the fixed consumer key and secret that AuthLoader copies into each credential set it
 * loads.
 */
package com.htc.htctwitter.account;

public class ConsumerKeys
{
    private String consumerKey = "YOUR_CONSUMER_KEY";
    private String consumerSecret="YOUR_CONSUMER_SECRET";

    public ConsumerKeys() {
    }

    public String getConsumerKey(){
        return consumerKey;
    }
    public String getConsumerSecret(){
        return consumerSecret;
    }
}
