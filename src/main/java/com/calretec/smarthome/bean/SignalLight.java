/*
 * Wraps a single int on/off flag with a setter and getter.
 */
package com.calretec.smarthome.bean;

// signal_light信号灯
public class SignalLight {
	int is_on; //表示信号灯是否打开

	public void setIs_on(int on) {
		is_on = on;
	}

	public int getIs_on() {
		return is_on;
	}
}
