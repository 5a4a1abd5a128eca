package com.veltano.funnyfart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MainActivityTest extends HostTest {

	@Test
	public void startShowsTheServiceModeInTheBubble() {
		start();
		assertSame(service, activity.serviceBinder);
		assertEquals(activity.getString(R.string.tapme), activity.dymek.getText().toString());
	}
}
