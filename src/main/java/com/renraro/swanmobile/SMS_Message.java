package com.renraro.swanmobile;

import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.SmsMessage;

/**
 * One SMS, received or to send. Received bodies that start with one of the system's headers
 * (§SYS§, §SETUP§, §LIC§, §GRP§, §CONTACT§ or §<alarm number>§) are Valid; any other SMS is an
 * ordinary one and is left to the phone's own SMS app.
 */
public class SMS_Message implements Parcelable {

	public enum SMSCategory {
		CONTACT,
		SETUP,
		GRP,
		LIC,
		SYS,
		ALARM,
		NFC,
		UNKNOWN
	}

	public String Sender;
	public String Messagebody;
	public SMSCategory Category = SMSCategory.UNKNOWN;
	public boolean Valid;
	public boolean[] LocalConfigured = new boolean[1];

	public SMS_Message() {}

	public SMS_Message(SmsMessage[] parts) {
		// Without parts every field keeps its default: Sender and Messagebody stay null, Category
		// UNKNOWN, Valid false.
		if (parts == null) return;
		// The sender comes from the first part. A long SMS arrives in several parts, whose bodies
		// are joined in order.
		Sender = parts[0].getDisplayOriginatingAddress();
		StringBuilder body = new StringBuilder();
		for (SmsMessage part : parts) {
			body.append(part.getDisplayMessageBody());
		}
		Messagebody = body.toString();

		// The first matching header wins. ALARM is tried last and needs digits between two §. (?s)
		// lets the rest of the body span lines, and "§7§" alone still matches.
		if (Messagebody.startsWith("\u00a7SYS\u00a7")) {
			Category = SMSCategory.SYS;
		} else if (Messagebody.startsWith("\u00a7SETUP\u00a7")) {
			Category = SMSCategory.SETUP;
		} else if (Messagebody.startsWith("\u00a7LIC\u00a7")) {
			Category = SMSCategory.LIC;
		} else if (Messagebody.startsWith("\u00a7GRP\u00a7")) {
			Category = SMSCategory.GRP;
		} else if (Messagebody.startsWith("\u00a7CONTACT\u00a7")) {
			Category = SMSCategory.CONTACT;
		} else if (Messagebody.matches("(?s)\u00a7[0-9]+\u00a7.*")) {
			Category = SMSCategory.ALARM;
		}
		Valid = Category != SMSCategory.UNKNOWN;
	}

	/**
	 * The body's §-separated fields after the leading §: "§GRP§MY§A" gives GRP, MY, A.
	 */
	public static String[] fields(String body) {
		// The body must hold at least one character. The limit -1 keeps empty trailing fields:
		// "§A§" gives A and an empty string.
		return body.substring(1).split("\u00a7", -1);
	}

	private SMS_Message(Parcel in) {
		Sender = in.readString();
		Messagebody = in.readString();
		Category = SMSCategory.valueOf(in.readString());
		Valid = in.readInt() != 0;
		// readBooleanArray needs an array of the written length, so LocalConfigured keeps its one
		// element.
		in.readBooleanArray(LocalConfigured);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(Sender);
		out.writeString(Messagebody);
		out.writeString(Category.name());
		out.writeInt(Valid ? 1 : 0);
		out.writeBooleanArray(LocalConfigured);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<SMS_Message> CREATOR = new Parcelable.Creator<SMS_Message>() {
		public SMS_Message createFromParcel(Parcel in) {
			return new SMS_Message(in);
		}

		public SMS_Message[] newArray(int size) {
			return new SMS_Message[size];
		}
	};
}
