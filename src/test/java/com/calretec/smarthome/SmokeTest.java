package com.calretec.smarthome;

import static org.junit.Assert.assertNotNull;

import com.calretec.smart.R;
import com.calretec.smarthome.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void mainInflates() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(a.findViewById(R.id.fgcontainer));
	}
}
