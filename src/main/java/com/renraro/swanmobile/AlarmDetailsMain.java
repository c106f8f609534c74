/*
 * Builds one four-line row per stored alarm (formatted receive time, name, address, text) from
 * AlarmDbService.readAlarms, which reads the database on the main thread. Shows the rows in a
 * plain list, or the no_alarms text when there are none. Rows are built once in onCreate, so
 * alarms stored later appear only when the activity is created again.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

/**
 * Lists the stored alarms, newest first: time, name, address and text.
 */
public class AlarmDetailsMain extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ArrayList<String> rows = new ArrayList<String>();
		for (Alarm_Message alarm : AlarmDbService.readAlarms(this)) {
			// Received holds epoch milliseconds, so it is wrapped in a Date before the shared
			// "dd-MM-yyyy HH:mm:ss" formatter is applied.
			rows.add(Alarm_Message.DateFormat.format(new Date(alarm.Received)) + "\n" + alarm.Name + "\n" + alarm.Address + "\n" + alarm.Text);
		}

		if (rows.isEmpty()) {
			TextView empty = new TextView(this);
			empty.setText(R.string.no_alarms);
			setContentView(empty);
		} else {
			ListView list = new ListView(this);
			list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
			setContentView(list);
		}
	}
}
