/*
 * Shows two lists: groups this unit is in and groups it can join. onCreate asks Group_Manager for
 * both and listens on GROUP_CONTROL and IP_CONNECT_CONTROL. A tap stores the command and group,
 * then broadcasts a CONNECT request. When a CONNECTED update arrives, the stored command goes to
 * Group_Manager once and is cleared. A HIDE_GETGROUP broadcast reloads both lists.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows my groups and the other groups from Group_Manager. Tapping another group joins it, tapping
 * one of mine leaves it: the command is sent once the IP link answers CONNECTED.
 */
public class Group extends Activity {

	public enum DialogStatus {
		SHOW_GETGROUP,
		HIDE_GETGROUP
	}

	/**
	 * Sent by name in the "cmdGroups" string extra; here only ADD_REFRESH, DEL_REFRESH, GET_MY and
	 * GET_NOT are used.
	 */
	public enum COMMAND {
		REFRESH,
		ADD,
		ADD_REFRESH,
		DEL_REFRESH,
		GET_MY,
		GET_NOT
	}

	private ListView myList;
	private ListView notList;
	/**
	 * Holds a single tap; a second tap before CONNECTED replaces the first.
	 */
	private COMMAND pendingCommand;
	private GroupItem pendingGroup;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			GroupList groups = intent.getParcelableExtra("groups");
			if (groups != null) {
				// Any SubCategory other than "MY" fills the other list.
				ListView list = groups.SubCategory.equals("MY") ? myList : notList;
				list.setAdapter(new ArrayAdapter<GroupItem>(Group.this, android.R.layout.simple_list_item_1, groups.Groups));
			}

			// Enum extras come back as the same constant, so == is enough.
			if (intent.getSerializableExtra("GshowDialog") == DialogStatus.HIDE_GETGROUP) {
				loadGroups();
			}

			// The CONNECT broadcast sent on a tap also reaches this receiver, but it does not
			// match CONNECTED, so it sends nothing.
			if ((intent.getSerializableExtra("connectionUpdate") == SwanMobile.ConnectionState.CONNECTED) && (pendingCommand != null)) {
				ArrayList<GroupItem> listGroup = new ArrayList<GroupItem>();
				listGroup.add(pendingGroup);
				Intent command = new Intent(Group.this, Group_Manager.class);
				command.putExtra("cmdGroups", pendingCommand.name());
				command.putParcelableArrayListExtra("listGroup", listGroup);
				startService(command);
				// Cleared so later CONNECTED updates do not send the command again.
				pendingCommand = null;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Tapping one of my groups leaves it (DEL_REFRESH); tapping another group joins it
		// (ADD_REFRESH).
		myList = groupList(COMMAND.DEL_REFRESH);
		notList = groupList(COMMAND.ADD_REFRESH);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(header(R.string.my_groups));
		layout.addView(myList);
		layout.addView(header(R.string.other_groups));
		layout.addView(notList);
		setContentView(layout);

		IntentFilter filter = new IntentFilter("com.renraro.swanmobile.GROUP_CONTROL");
		filter.addAction("com.renraro.swanmobile.IP_CONNECT_CONTROL");
		registerReceiver(receiver, filter);

		loadGroups();
	}

	private TextView header(int text) {
		TextView header = new TextView(this);
		header.setText(text);
		return header;
	}

	private ListView groupList(final COMMAND onTap) {
		ListView list = new ListView(this);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pendingCommand = onTap;
				pendingGroup = (GroupItem) parent.getItemAtPosition(position);

				Intent connect = new Intent();
				connect.setAction("com.renraro.swanmobile.IP_CONNECT_CONTROL");
				connect.putExtra("connectionUpdate", SwanMobile.ConnectionState.CONNECT);
				sendBroadcast(connect);
			}
		});
		return list;
	}

	private void loadGroups() {
		// Two separate service starts, one for each list.
		for (COMMAND command : new COMMAND[] { COMMAND.GET_MY, COMMAND.GET_NOT }) {
			Intent intent = new Intent(this, Group_Manager.class);
			intent.putExtra("cmdGroups", command.name());
			startService(intent);
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
