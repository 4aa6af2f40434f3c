package com.espressif.iot.esptouch;

/**
 * Stand-in replacement for the esptouch library: one device answer (or the failure of a task).
 */
public interface IEsptouchResult {

	boolean isSuc();

	boolean isCancelled();

	/** The device MAC as 12 lowercase hex digits, null for a failed task. */
	String getBssid();
}
