package com.renraro.swanmobile;

/**
 * Takes the alarm server's request for this unit to fetch its setup.
 */
public interface IsettingsManagerSink {

	void onSetupRequest(String sender);
}
