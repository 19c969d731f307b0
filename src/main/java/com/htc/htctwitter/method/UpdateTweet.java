/*
 * Adds no members of its own; all behaviour comes from AbstractPostWithReturnTweet.
 */
package com.htc.htctwitter.method;

public class UpdateTweet extends AbstractPostWithReturnTweet
{

}
