/*
 * After a login, asks the client for terminal information and checks the model and the serial.
 */
package com.sylavex.mpos;

import static org.junit.Assert.assertEquals;

import com.sylavex.common.client.model.TerminalInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Terminal information, from what the reader reported at login. */
@RunWith(RobolectricTestRunner.class)
public class MPosTerminalInformationTest extends MPosApp {

	@Test(timeout = 120000)
	public void terminalInformationNamesTheReader() throws Exception {
		login();
		client.getTerminalInformation();
		TerminalInformation info = next(TerminalInformation.class);
		assertEquals("SPm2", info.getModel());
		// The serial is 2000 followed by the reader's own 20000077, as in the seeded terminal
		// record.
		assertEquals("200020000077", info.getSerialNumber());
	}
}
