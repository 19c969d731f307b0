/*
 * Holds one raw contact ID with its mobile numbers and email addresses, and carries them across a
 * Parcel. writeToParcel writes the ID and then the two lists, and the private Parcel constructor,
 * reached through CREATOR, reads them back in that same order.
 */
package com.htc.peopleyouknow;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ContactData implements Parcelable {
	
	public long rawContactID;
	public List<String> mobilesList = new ArrayList<String>();
	public List<String> emailsList = new ArrayList<String>();

	public ContactData(long rawContactID) {
		this.rawContactID = rawContactID;
	}

	public long getRawContactID() {
		return rawContactID;
	}

	public void setRawContactID(long rawContactID) {
		this.rawContactID = rawContactID;
	}

	/**
	 * Returns the live list rather than a copy, so callers that add to it change this object.
	 */
	public List<String> getMobilesList() {
		return mobilesList;
	}

	public List<String> getEmailsList() {
		return emailsList;
	}

	private ContactData(Parcel parcel) {
		// Reads must follow writeToParcel's order exactly; swapping the two list reads would put
		// mobiles into emails and the reverse.
		rawContactID = parcel.readLong();
		mobilesList = parcel.createStringArrayList();
		emailsList = parcel.createStringArrayList();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final android.os.Parcelable.Creator<ContactData> CREATOR = new android.os.Parcelable.Creator<ContactData>() {
		@Override
		public ContactData createFromParcel(Parcel parcel) {
			return new ContactData(parcel);
		}

		@Override
		public ContactData[] newArray(int size) {
			return new ContactData[size];
		}
	};

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeLong(rawContactID);
		parcel.writeStringList(mobilesList);
		parcel.writeStringList(emailsList);

	}

}
