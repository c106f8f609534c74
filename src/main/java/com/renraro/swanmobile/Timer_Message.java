package com.renraro.swanmobile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A timer for Timer_Control: after Timeout seconds the boolean preference named Preference is
 * cleared, if it is still set, and the timer is broadcast back as "stopTimer".
 */
public class Timer_Message implements Parcelable {

	public String Identifier;
	public String Preference;
	/**
	 * Seconds until Timer_Control acts. It multiplies this by 1000 for the delay.
	 */
	public int Timeout;

	public Timer_Message() {}

	/**
	 * Fields are read in the order writeToParcel writes them.
	 */
	private Timer_Message(Parcel in) {
		Identifier = in.readString();
		Preference = in.readString();
		Timeout = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(Identifier);
		out.writeString(Preference);
		out.writeInt(Timeout);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Timer_Message> CREATOR = new Parcelable.Creator<Timer_Message>() {
		public Timer_Message createFromParcel(Parcel in) {
			return new Timer_Message(in);
		}

		public Timer_Message[] newArray(int size) {
			return new Timer_Message[size];
		}
	};
}
