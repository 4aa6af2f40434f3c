package com.espressif.iot.esptouch;

/**
 * Stand-in replacement for the esptouch library: told of each device answer as it arrives.
 */
public interface IEsptouchListener {

	void onEsptouchResultAdded(IEsptouchResult result);
}
