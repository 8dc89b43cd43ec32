package com.lormera.smsfsend;

import static org.junit.Assert.assertNotNull;

import com.lormera.smsfsend.ui.IndexActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void appStarts() {
		assertNotNull(AppContent.dao_sms_sr);
	}
}
