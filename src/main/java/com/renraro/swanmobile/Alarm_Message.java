/*
 * Carries one alarm between components. parse builds it from the §-separated SMS body and a
 * receive time. The Parcel constructor and writeToParcel let it travel in Intent extras. Its
 * fields are public and mutable; AlarmDbService copies them column by column.
 */
package com.renraro.swanmobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One alarm: §<alarm no>§<source>§<name>§<address>§<phone>§<text>, with the time it was received.
 */
public class Alarm_Message implements Parcelable {

	/**
	 * Shared by the displayed receive times and the timestamps on log lines; Locale.US keeps the
	 * digits ASCII.
	 */
	public static final SimpleDateFormat DateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);

	public String AlarmNo;
	public String Source;
	public String Name;
	public String Address;
	public String Phone;
	public String Text;
	/**
	 * Epoch milliseconds at which the handler parsed the SMS, not a time taken from the message.
	 */
	public long Received;

	public Alarm_Message() {}

	/**
	 * Reads an alarm body; null when it has fewer than the six fields.
	 */
	public static Alarm_Message parse(String body, long received) {
		String[] fields = SMS_Message.fields(body);
		// Fields after the sixth are ignored; with fewer than six this returns null, which
		// AlarmHandler logs as unreadable.
		if (fields.length < 6) {
			return null;
		}
		Alarm_Message alarm = new Alarm_Message();
		alarm.AlarmNo = fields[0];
		alarm.Source = fields[1];
		alarm.Name = fields[2];
		alarm.Address = fields[3];
		alarm.Phone = fields[4];
		alarm.Text = fields[5];
		alarm.Received = received;
		return alarm;
	}

	/**
	 * Reads in exactly the order writeToParcel writes, so changing one without the other would
	 * shift every field.
	 */
	private Alarm_Message(Parcel in) {
		AlarmNo = in.readString();
		Source = in.readString();
		Name = in.readString();
		Address = in.readString();
		Phone = in.readString();
		Text = in.readString();
		Received = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(AlarmNo);
		out.writeString(Source);
		out.writeString(Name);
		out.writeString(Address);
		out.writeString(Phone);
		out.writeString(Text);
		out.writeLong(Received);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Parcelable requires this CREATOR; getParcelableExtra uses it to rebuild the alarm.
	 */
	public static final Parcelable.Creator<Alarm_Message> CREATOR = new Parcelable.Creator<Alarm_Message>() {
		public Alarm_Message createFromParcel(Parcel in) {
			return new Alarm_Message(in);
		}

		public Alarm_Message[] newArray(int size) {
			return new Alarm_Message[size];
		}
	};
}
