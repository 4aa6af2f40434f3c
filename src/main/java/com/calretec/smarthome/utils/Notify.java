/*
 * Groups the kinds of entries one notification can carry, each as an array: switch events,
 * warnings, HeartBeat entries, alarms, control replies, sensor events, Author entries and
 * PowerLess entries. Setters keep the caller's array itself and getters return that same array, so
 * the holder and its callers share it. A kind that is never set reads as null.
 */
package com.calretec.smarthome.utils;

import com.calretec.smarthome.bean.Author;
import com.calretec.smarthome.bean.HeartBeat;
import com.calretec.smarthome.bean.PowerLess;

public class Notify {
		private  Switch[] switchor;
		private  Warning[] warning;
		private  HeartBeat[] heartbeats;
		private  Alarm[] alarms;
		private  Control[] controls;
		private  Sensor[] sensors;
		private  Author[] author;
		private PowerLess[] powerless_alarm;

		  public void setSwitchor(Switch[] sw) {
			  switchor = sw;
		  }
		  public Switch[] getSwitchor() {
			  return switchor;
		  }
		  public void setWarning(Warning[] w) {
			  warning = w;
		  }
		  public Warning[] getWarning() {
			  return warning;
		  }
		  public void setSensor(Sensor[] ss) {
			  sensors = ss;
		  }
		  public Sensor[] getSensor() {
			  return sensors;
		  }
		  /**
		   * setAlarams and getAlarams are the accessors for the alarms field.
		   */
		  public void setAlarams(Alarm[] a) {
			  alarms = a;
		  }
		  public Alarm[] getAlarams() {
			  return alarms;
		  }
		  public void setControls(Control[] cs) {
			  controls = cs;
		  }
		  public Control[] getControls() {
			  return controls;
		  }
		  /**
		   * setHeartbeat and getHeartbeat reach the heartbeats field.
		   */
		  public void setHeartbeat(HeartBeat[] bs) {
			  heartbeats = bs;
		  }
		  public HeartBeat[] getHeartbeat() {
			  return heartbeats;
		  }
		  public void setAuthor(Author[] au) {
			  author = au;
		  }
		  public Author[] getAuthor() {
			  return author;
		  }

		  public void setPowerless_alarm(PowerLess[] p) {
		  	  powerless_alarm = p;
		  }

		  public PowerLess[] getPowerless_alarm() {
		  	  return powerless_alarm;
		  }

}
