/*
 * Moves one user between components as a Parcel: writeToParcel writes ten fields in a fixed order,
 * and the Parcel constructor reads them back in that order.
 */
package com.selmetia.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A contact or nearby user. number has no "+"; friendStatus is the tb_contact_data friend_status
 * (0 none, 1 sent, 2 received, 3 friend); presence 1 = online.
 */
public class structUser implements Parcelable {

	public static final Parcelable.Creator CREATOR = new StructUserCreator();

	public String id;
	public String userId;
	public String number;
	public String name;
	public String image;
	public String resource;
	public int friendStatus;
	public int presence;
	public String distance;
	public boolean isMale;

	public structUser() {
	}

	/**
	 * Each read must match its position in writeToParcel; a field added at one end but not the
	 * other shifts every later read.
	 */
	structUser(Parcel parcel) {
		id = parcel.readString();
		userId = parcel.readString();
		number = parcel.readString();
		name = parcel.readString();
		image = parcel.readString();
		resource = parcel.readString();
		friendStatus = parcel.readInt();
		presence = parcel.readInt();
		distance = parcel.readString();
		isMale = parcel.readInt() == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(id);
		parcel.writeString(userId);
		parcel.writeString(number);
		parcel.writeString(name);
		parcel.writeString(image);
		parcel.writeString(resource);
		parcel.writeInt(friendStatus);
		parcel.writeInt(presence);
		parcel.writeString(distance);
		// isMale travels as an int, 1 or 0; on reading, only 1 gives true.
		parcel.writeInt(isMale ? 1 : 0);
	}
}
