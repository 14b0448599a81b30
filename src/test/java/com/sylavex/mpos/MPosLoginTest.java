package com.sylavex.mpos;

import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Login through the reader over Bluetooth, with the parameter files the server sends */
@RunWith(RobolectricTestRunner.class)
public class MPosLoginTest extends MPosApp {

	@Override
	protected boolean withTables() {
		return true;
	}

	@Test(timeout = 180000)
	public void loginReadsTheReaderAndDownloadsTheNewTables() throws Exception {
		login();
		assertTrue(reader.hostFrames().toString(), reader.hostFrames().contains("151"));
		assertTrue(reader.files().keySet().toString(), reader.files().containsKey("f:\\iccapp.cfg"));
	}
}
