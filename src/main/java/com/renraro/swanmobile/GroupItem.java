/*
 * A single group name that travels in Intent extras. toString returns the name, so ArrayAdapter
 * shows it directly in Group's lists.
 */
package com.renraro.swanmobile;

import android.os.Parcel;
import android.os.Parcelable;

public class GroupItem implements Parcelable {

	public String GroupName;

	public GroupItem(String name) {
		GroupName = name;
	}

	@Override
	public String toString() {
		return GroupName;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(GroupName);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Rebuilds the item from the one string that writeToParcel writes.
	 */
	public static final Parcelable.Creator<GroupItem> CREATOR = new Parcelable.Creator<GroupItem>() {
		public GroupItem createFromParcel(Parcel in) {
			return new GroupItem(in.readString());
		}

		public GroupItem[] newArray(int size) {
			return new GroupItem[size];
		}
	};
}
