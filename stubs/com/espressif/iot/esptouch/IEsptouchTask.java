package com.espressif.iot.esptouch;

import java.util.List;

/**
 * Stand-in replacement for the esptouch library: a SmartConfig provisioning task.
 */
public interface IEsptouchTask {

	void setEsptouchListener(IEsptouchListener listener);

	/** Runs until expectCount devices answered (all until timeout when <= 0). */
	List<IEsptouchResult> executeForResults(int expectCount);

	IEsptouchResult executeForResult();

	void interrupt();
}
