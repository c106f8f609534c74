package com.renraro.swanmobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The groups this unit is in (SubCategory MY) or the groups it can join (SubCategory NOT).
 */
public class GroupList implements Parcelable {

	public String SubCategory;
	public ArrayList<GroupItem> Groups = new ArrayList<GroupItem>();

	public GroupList() {}

	/**
	 * Reads the answer form "§GRP§MY§group§group…" (or NOT); empty names are skipped.
	 */
	public static GroupList parse(String body) {
		String[] fields = SMS_Message.fields(body);
		GroupList list = new GroupList();
		// Field 0 is GRP and field 1 is MY or NOT. A body with fewer than two fields makes this
		// index throw.
		list.SubCategory = fields[1];
		// Group names start at index 2. An empty list gives a GroupList with no groups.
		for (int i = 2; i < fields.length; i++) {
			if (!fields[i].equals("")) {
				list.Groups.add(new GroupItem(fields[i]));
			}
		}
		return list;
	}

	private GroupList(Parcel in) {
		SubCategory = in.readString();
		// Fills the list created at declaration, in the order writeTypedList wrote it.
		in.readTypedList(Groups, GroupItem.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(SubCategory);
		out.writeTypedList(Groups);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<GroupList> CREATOR = new Parcelable.Creator<GroupList>() {
		public GroupList createFromParcel(Parcel in) {
			return new GroupList(in);
		}

		public GroupList[] newArray(int size) {
			return new GroupList[size];
		}
	};
}
