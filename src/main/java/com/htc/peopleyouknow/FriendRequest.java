/*
 * Describes a friend request: the friend's UID and name, a matched raw contact ID, and profile
 * details such as bio, birthday, company and photo URL. The UID, name and ID are fields, while
 * every detail lives in one Bundle under a fixed string key, so each detail getter and setter is a
 * single Bundle lookup or put. writeToParcel and the Parcel constructor, reached through CREATOR,
 * move all four parts across a Parcel in the same order.
 */
package com.htc.peopleyouknow;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class FriendRequest implements Parcelable{
	/**
	 * Each DETAILS_ value is the key a detail is stored under in friendDetailsBundle, and it
	 * travels inside the parceled Bundle, so changing one makes details stored under the old key
	 * unreadable.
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
	 * Starts empty, so a detail that was never set reads back as null; only the Parcel constructor
	 * replaces this Bundle.
	 */
	private Bundle friendDetailsBundle = new Bundle();

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Parcel values carry no names, so this order (UID, name, ID, then the Bundle) must match
		// the Parcel constructor exactly.
		parcel.writeString(friendUID);
		parcel.writeString(friendName);
		parcel.writeLong(matchedRawContactID);
		parcel.writeBundle(friendDetailsBundle);
	}

	public static final Parcelable.Creator<FriendRequest> CREATOR = new Parcelable.Creator<FriendRequest>() {
		
		@Override
		public FriendRequest createFromParcel(Parcel parcel) {
			return new FriendRequest(parcel);
		}

		@Override
		public FriendRequest[] newArray(int size) {
			return new FriendRequest[size];
		}
		
	};

	// Constructor
	FriendRequest(Parcel parcel) {
		// This package-private constructor is the only one, so code outside the package gets
		// instances through CREATOR; each read mirrors writeToParcel's order.
		this.friendUID = parcel.readString();
		this.friendName = parcel.readString();
		this.matchedRawContactID = parcel.readLong();
		this.friendDetailsBundle = parcel.readBundle();
	}

	/**
	 * Each detail getter reads its key from the Bundle and returns null when that detail was never
	 * set.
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
	 * Each detail setter stores or replaces the value under its key; a null value is stored and
	 * reads back as null.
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
