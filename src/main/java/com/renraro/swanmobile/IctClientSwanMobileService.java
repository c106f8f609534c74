package com.renraro.swanmobile;

/**
 * Told when the IP link to the alarm server comes up or goes down.
 */
public interface IctClientSwanMobileService {

	void onConnected();

	void onDisconnected();
}
