package com.renraro.swanmobile;

/**
 * An archived alarm as the alarm server reports it; only named in IctLinkServerSink's callback.
 */
public class Archived_Data {
}
