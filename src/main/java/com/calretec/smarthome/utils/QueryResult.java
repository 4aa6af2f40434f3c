/*
 * Holds the sections a query reply may carry, one object per section: host, clock, temperature
 * with its config and overflow, power config, delay, light, signal light, beep, manual notify,
 * publish, the publish and MMS timers, and light notify. Every field starts null and stays so
 * until its setter runs, so callers must null-check any section the reply did not include.
 * Accessor names follow the field names with their underscores, except setDelay and getDelay,
 * which reach the delay field of type DelayConfig.
 */
package com.calretec.smarthome.utils;

import com.calretec.smarthome.bean.Beep;
import com.calretec.smarthome.bean.Clock;
import com.calretec.smarthome.bean.DelayConfig;
import com.calretec.smarthome.bean.Host;
import com.calretec.smarthome.bean.Light;
import com.calretec.smarthome.bean.LightNotify;
import com.calretec.smarthome.bean.MMSTimer;
import com.calretec.smarthome.bean.ManualNotify;
import com.calretec.smarthome.bean.PowerConfig;
import com.calretec.smarthome.bean.Publish;
import com.calretec.smarthome.bean.PublishTimer;
import com.calretec.smarthome.bean.SignalLight;
import com.calretec.smarthome.bean.TemperatureConfig;
import com.calretec.smarthome.bean.TemperatureOverFlow;

public class QueryResult {
	Host     host;
	Clock    clock;
	/**
	 * Temperature comes from this package, while the other section types come from the bean
	 * package.
	 */
	Temperature temperature;
	TemperatureConfig temperature_config;
	TemperatureOverFlow temperature_overflow;
	PowerConfig power_config;
	DelayConfig  delay;
	Light        light;
	SignalLight  signal_light;
	Beep         beep;
	ManualNotify manual_notify;
	Publish      publish;
	PublishTimer publish_timer;
	MMSTimer     mms_timer;
	LightNotify light_notify;
	
	/**
	 * Setters store the given object itself and getters return it unchanged, so changes made
	 * through a returned object also change this result.
	 */
	public void setHost(Host host) {this.host = host;}
	public Host getHost(){return host;}
  
	public void setClock(Clock c) {clock = c;}
	public Clock getClock(){return clock;}
	
	public void setTemperature(Temperature t) {temperature = t;}
	public  Temperature getTemperature(){return temperature;}
	
	public void setTemperature_config(TemperatureConfig t) {temperature_config = t;}
	public  TemperatureConfig getTemperature_config(){return temperature_config;}
	
	public void setTemperature_overflow(TemperatureOverFlow t) {temperature_overflow = t;}
	public  TemperatureOverFlow getTemperature_overflow(){return temperature_overflow;}
	
	
	public void  setDelay(DelayConfig delay_config) {delay = delay_config;}
	public DelayConfig getDelay() {return delay;}
	
	public void setBeep(Beep b) {beep = b;}
	public Beep getBeep() {return beep;}
	
	public void setPower_config(PowerConfig power_config) {this.power_config = power_config;}
	public PowerConfig getPower_config(){return power_config;}
	
	public void setLight(Light l) {light = l;}
	public Light getLight() {return light;}
	
	public void setSignal_light(SignalLight l) {signal_light = l;}
	public SignalLight getSignal_light() {return signal_light;}
	
	public void setManual_notify(ManualNotify n) {manual_notify = n;}
	public ManualNotify getManual_notify() {return manual_notify;}
	
	public void setPublish(Publish p) {publish = p;}
	public Publish getPublish() {return publish;}
	
	public void setPublish_timer(PublishTimer t) {publish_timer = t;}
	public PublishTimer getPublish_timer() {return publish_timer;}
	
	public void setMms_timer(MMSTimer t) {mms_timer = t;}
	public MMSTimer getMms_timer() {return mms_timer;}

	public void setLight_notify(LightNotify n) {light_notify = n;}
	public LightNotify getLight_notify() {return light_notify;}
}
