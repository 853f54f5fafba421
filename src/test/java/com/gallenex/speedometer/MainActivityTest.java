package com.gallenex.speedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MainActivityTest extends AppTest {

	@Test
	public void openShowsReadingsAndUnsetSettings() {
		MainActivity activity = launch().get();
		assertFalse(ManualLicensingActivity.licensed);
		assertEquals("Demo Version", activity.getActionBar().getSubtitle());
		assertEquals("0.00", activity.menuLabel2.getText().toString());
		assertEquals("75.00", activity.speedMaxView1.getText().toString());
		assertEquals("Not Set", activity.targetAltitudeView.getText().toString());
		assertEquals("Start GPS", activity.headerLabel1.getText().toString());
	}
}
