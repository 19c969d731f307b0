/*
 * Describes a suggested friend: UID, name, a matched raw contact ID plus the matched email and
 * mobile, and profile details such as bio, location and tweets. Identity and match values are
 * fields, while every profile detail sits in one Bundle under a fixed string key, which the detail
 * getters and setters read and write. The public no-argument constructor builds an empty
 * suggestion for the setters to fill. writeToParcel and the Parcel constructor, reached through
 * CREATOR, carry all six parts across in matching order.
 */
package com.htc.peopleyouknow;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class FriendSuggestion implements Parcelable {

	/**
	 * The DETAILS_ values are Bundle keys that travel inside the parceled Bundle; changing one
	 * leaves details stored under the old key unreadable.
	 */
	private static final String DETAILS_BIO = "Bio";

	private static final String DETAILS_BIRTHDAY = "Birthday";

	private static final String DETAILS_COMPANY = "Company";

	private static final String DETAILS_EMAIL = "Email";

	private static final String DETAILS_FOLLOWERS = "Followers";

	private static final String DETAILS_FOLLOWING = "Following";

	private static final String DETAILS_LOCATION = "Location";

	private static final String DETAILS_PHOTOURL = "PhotoURL";

	private static final String DETAILS_TITLE = "Title";

	private static final String DETAILS_TWEETS = "Tweets";

	public String friendUID;

	public String friendName;

	public long matchedRawContactID = 0;

	/**
	 * matchedEmail and matchedMobile start as null, and a null value is written and read back as
	 * null.
	 */
	public String matchedEmail = null;

	public String matchedMobile = null;

	/**
	 * Starts empty, so unset details read back as null; only the Parcel constructor replaces this
	 * Bundle.
	 */
	private Bundle friendDetailsBundle = new Bundle();

	// Constructor
	public FriendSuggestion() { 

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Values carry no names in a Parcel, so this order (UID, name, ID, email, mobile, Bundle)
		// must match the Parcel constructor, and any new field has to go in at the same place in
		// both.
		parcel.writeString(friendUID);
		parcel.writeString(friendName);
		parcel.writeLong(matchedRawContactID);
		parcel.writeString(matchedEmail);
		parcel.writeString(matchedMobile);
		parcel.writeBundle(friendDetailsBundle);
	}

	public static final Parcelable.Creator<FriendSuggestion> CREATOR = new Parcelable.Creator<FriendSuggestion>() {

		@Override
		public FriendSuggestion createFromParcel(Parcel parcel) {
			return new FriendSuggestion(parcel);
		}

		@Override
		public FriendSuggestion[] newArray(int size) {
			return new FriendSuggestion[size];
		}

	};

	// Constructor
	FriendSuggestion(Parcel parcel) {
		// Reads follow writeToParcel's order; the constructor is package-private, so outside code
		// rebuilds instances through CREATOR.
		this.friendUID = parcel.readString();
		this.friendName = parcel.readString();
		this.matchedRawContactID = parcel.readLong();
		this.matchedEmail = parcel.readString();
		this.matchedMobile = parcel.readString();
		this.friendDetailsBundle = parcel.readBundle();
	}

	/**
	 * Each detail getter looks up its key and returns null for a detail that was never set.
	 */
	public String getBio() {
		return this.friendDetailsBundle.getString(DETAILS_BIO);
	}

	public String getBirthday() {
		return this.friendDetailsBundle.getString(DETAILS_BIRTHDAY);
	}

	public String getCompany() {
		return this.friendDetailsBundle.getString(DETAILS_COMPANY);
	}

	public String getEmail() {
		return this.friendDetailsBundle.getString(DETAILS_EMAIL);
	}

	public String getFollowers() {
		return this.friendDetailsBundle.getString(DETAILS_FOLLOWERS);
	}

	public String getFollowing() {
		return this.friendDetailsBundle.getString(DETAILS_FOLLOWING);
	}

	public String getFriendName() {
		return this.friendName;
	}

	public String getFriendUID() {
		return this.friendUID;
	}

	public String getLocation() {
		return this.friendDetailsBundle.getString(DETAILS_LOCATION);
	}

	public String getMatchedEmail() {
		return this.matchedEmail;
	}

	public String getMatchedMobile() {
		return this.matchedMobile;
	}

	public long getMatchedRawContactID() {
		return this.matchedRawContactID;
	}

	public String getPhotoURL() {
		return this.friendDetailsBundle.getString(DETAILS_PHOTOURL);
	}

	public String getTitle() {
		return this.friendDetailsBundle.getString(DETAILS_TITLE);
	}

	public String getTweets() {
		return this.friendDetailsBundle.getString(DETAILS_TWEETS);
	}

	/**
	 * Each detail setter stores or replaces the value under its key; a null value is stored as
	 * null.
	 */
	public void setBio(String value) {
		this.friendDetailsBundle.putString(DETAILS_BIO, value);
	}

	public void setBirthday(String value) {
		this.friendDetailsBundle.putString(DETAILS_BIRTHDAY, value);
	}

	public void setCompany(String value) {
		this.friendDetailsBundle.putString(DETAILS_COMPANY, value);
	}

	public void setEmail(String value) {
		this.friendDetailsBundle.putString(DETAILS_EMAIL, value);
	}

	public void setFollowers(String value) {
		this.friendDetailsBundle.putString(DETAILS_FOLLOWERS, value);
	}

	public void setFollowing(String value) {
		this.friendDetailsBundle.putString(DETAILS_FOLLOWING, value);
	}

	public void setFriendName(String friendName) {
		this.friendName = friendName;
	}

	public void setFriendUID(String friendUID) {
		this.friendUID = friendUID;
	}

	public void setLocation(String value) {
		this.friendDetailsBundle.putString(DETAILS_LOCATION, value);
	}

	public void setMatchedEmail(String matchedEmail) {
		this.matchedEmail = matchedEmail;
	}

	public void setMatchedMobile(String matchedMobile) {
		this.matchedMobile = matchedMobile;
	}

	public void setMatchedRawContactID(long matchedRawContactID) {
		this.matchedRawContactID = matchedRawContactID;
	}

	public void setPhotoURL(String value) {
		this.friendDetailsBundle.putString(DETAILS_PHOTOURL, value);
	}

	public void setTitle(String value) {
		this.friendDetailsBundle.putString(DETAILS_TITLE, value);
	}

	public void setTweets(String value) {
		this.friendDetailsBundle.putString(DETAILS_TWEETS, value);
	}

}
