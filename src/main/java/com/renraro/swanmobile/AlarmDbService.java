/*
 * Keeps received alarms in a local SQLite table and reads them back. onStartCommand takes one
 * Alarm_Message from the "storeAlarm" extra and inserts it as one row. readAlarms is static, so
 * activities call it directly without starting the service. Each call opens its own helper and
 * closes it when done, so no database connection is held between calls.
 */
package com.renraro.swanmobile;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * Stores the received alarms ("storeAlarm") in SQLite; readAlarms lists them newest first.
 */
public class AlarmDbService extends Service {

	private static final String TABLE = "alarms";

	private static class AlarmDb extends SQLiteOpenHelper {

		AlarmDb(Context context) {
			// Database file name and schema version 1; onCreate runs only when this file does not
			// exist yet.
			super(context, "alarms.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The AUTOINCREMENT _id grows with each insert and breaks ties in readAlarms when two
			// alarms share the same received millisecond.
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, alarm_no TEXT, source TEXT, "
					+ "name TEXT, address TEXT, phone TEXT, text TEXT, received INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// After a restart the intent can be null, and a start without the extra gives null too; in
		// both cases nothing is stored.
		Alarm_Message alarm = (intent == null) ? null : intent.<Alarm_Message>getParcelableExtra("storeAlarm");

		if (alarm != null) {
			ContentValues values = new ContentValues();
			values.put("alarm_no", alarm.AlarmNo);
			values.put("source", alarm.Source);
			values.put("name", alarm.Name);
			values.put("address", alarm.Address);
			values.put("phone", alarm.Phone);
			values.put("text", alarm.Text);
			values.put("received", alarm.Received);

			// try-with-resources closes the helper, and with it the database, right after the
			// single insert.
			try (AlarmDb db = new AlarmDb(this)) {
				db.getWritableDatabase().insert(TABLE, null, values);
			}
			if (LogService.LOG_DEBUG) {
				LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarm stored: " + alarm.AlarmNo);
			}
		}
		// START_NOT_STICKY: if the process is killed, this service is not restarted to wait for
		// more work.
		return START_NOT_STICKY;
	}

	public static ArrayList<Alarm_Message> readAlarms(Context context) {
		ArrayList<Alarm_Message> alarms = new ArrayList<Alarm_Message>();

		// Sorts by received, then _id, both descending: alarms received at the same time with ids
		// 4 and 5 come back as 5, then 4. The cursor and helper are closed even when
		// getColumnIndexOrThrow throws.
		try (AlarmDb db = new AlarmDb(context);
			 Cursor cursor = db.getReadableDatabase().query(TABLE, null, null, null, null, null, "received DESC, _id DESC")) {
			while (cursor.moveToNext()) {
				Alarm_Message alarm = new Alarm_Message();
				alarm.AlarmNo = cursor.getString(cursor.getColumnIndexOrThrow("alarm_no"));
				alarm.Source = cursor.getString(cursor.getColumnIndexOrThrow("source"));
				alarm.Name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
				alarm.Address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
				alarm.Phone = cursor.getString(cursor.getColumnIndexOrThrow("phone"));
				alarm.Text = cursor.getString(cursor.getColumnIndexOrThrow("text"));
				// received is stored as an INTEGER of epoch milliseconds and read back as a long.
				alarm.Received = cursor.getLong(cursor.getColumnIndexOrThrow("received"));
				alarms.add(alarm);
			}
		}
		return alarms;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; it is used only through startService.
		return null;
	}
}
