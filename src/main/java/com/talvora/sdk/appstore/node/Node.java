/*
 * Abstract store record identified by a string id, usable both as a Parcelable and as a
 * Serializable.
 */
package com.talvora.sdk.appstore.node;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Base of every store record that has an id. The id is the first value in the parcel; subclasses
 * call super.writeToParcel / super.readFromParcel before their own fields.
 */
public abstract class Node implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;

	private String mId;

	public Node(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}

	@Override
	public int describeContents() {
		// 0: the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeString(mId);
	}

	/**
	 * Not a Parcelable method; it mirrors writeToParcel.
	 */
	public void readFromParcel(Parcel source) {
		mId = source.readString();
	}
}
