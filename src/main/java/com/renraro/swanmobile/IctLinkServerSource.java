package com.renraro.swanmobile;

/**
 * The side of the IP link that the managers register with.
 */
public interface IctLinkServerSource {
}
