/*
 * Delay settings as four ints. DeviceInfo.setDelay and DeviceInfo.setDelayStatus write these
 * package-private fields directly, bypassing the setters.
 */
package com.calretec.smarthome.bean;

public class DelayConfig {
	int is_use;
	int status;
	/**
	 * setDelayStatus writes this field only when status is 1. Otherwise it writes off_delay.
	 */
	int on_delay;
	int off_delay;
	public void setIs_use(int on) {
		is_use = on;
	}
	public int getIs_use() {
		return is_use;
	}
	public void setStatus(int action) {
		status = action;
	}
	public int getStatus() {
		return status;
	}
	public void setOn_delay(int minutes) {
		on_delay = minutes;
	}
	public int getOn_delay() {
		return on_delay;
	}
	public void setOff_delay(int minutes) {
		off_delay = minutes;
	}
	public int getOff_delay() {
		return off_delay;
	}
}
