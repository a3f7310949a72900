/*
 * Parcelable creator for structUser: createFromParcel delegates to the structUser(Parcel)
 * constructor, and newArray returns an all-null array of the requested size.
 */
package com.selmetia.model;

import android.os.Parcel;
import android.os.Parcelable;

class StructUserCreator implements Parcelable.Creator
{

    @Override
    public Object createFromParcel(Parcel parcel)
    {
        return this.createUser(parcel);
    }

    @Override
    public Object[] newArray(int i)
    {
        return this.createUserArray( i);
    }

    public structUser createUser(Parcel parcel)
    {
        return new structUser(parcel);
    }

    public structUser[] createUserArray(int size)
    {
        return new structUser[size];
    }

}
