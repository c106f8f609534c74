/*
 * Callbacks that take the alarm server's parsed answers over the IP link, one method per answer
 * type.
 */
package com.renraro.swanmobile;

/**
 * What the alarm server's answers over the IP link are handed to.
 */
public interface IctLinkServerSink {

	void onAliveAckResponse(String responseCode);

	void onContactPersonResponse(String responseCode, int errorCode, String reason);

	void onSetupResponse(String responseCode, int softwareVersion, String displayName,
						 String myDbUrl, String systemDbUrl, String archiveDbUrl,
						 String archiveDbUsername, String ArchiveDbPassword,
						 int unitNumber, int districtId, int systemId);

	/**
	 * Both lists arrive in one call, unlike SMS, where MY and NOT come as separate messages.
	 */
	void onGroupUpdateResponse(GroupList myGroups, GroupList notGroups);

	void onArchivedAlarmResponse(String responseCode, int errorCode, int numAlarms, Archived_Data[] archiveData);

	/**
	 * A new alarm pushed by the server, already built as an Alarm_Message.
	 */
	void onAlarmRequestNotification(Alarm_Message newAlarm);

	void onPhoneStatusRequest(String category);
}
