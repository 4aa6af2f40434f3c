/*
 * Holds an int on flag with an int duration and amount; values are stored and returned exactly as
 * given, without checks.
 */
package com.calretec.smarthome.bean;

public class TemperatureOverFlow {

	int is_on;
	int duration;
	int amount;

	public void setIs_on(int on) {
		is_on = on;
	}

	public int getIs_on() {
		return is_on;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public int getAmount() {
		return amount;
	}

	public void setDuration(int dura) {
		this.duration = dura;
	}

	public int getDuration() {
		return duration;
	}
}
