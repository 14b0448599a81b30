/*
 * Logs in, logs off, then asks for terminal information and counts the 151 frames the reader got
 * from the host.
 */
package com.sylavex.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sylavex.common.client.model.TerminalInformation;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logoff closes the reader link; the next request opens it again. */
@RunWith(RobolectricTestRunner.class)
public class MPosLogoffTest extends MPosApp {

	@Test(timeout = 120000)
	public void logoffClosesTheReaderAndTheNextRequestReconnects() throws Exception {
		login();
		client.logoff();
		client.getTerminalInformation();
		assertEquals("200020000077", next(TerminalInformation.class).getSerialNumber());
		// One 151 frame comes from the login and one from reopening the link. A request served
		// without reconnecting would leave the count at 1.
		assertTrue(reader.hostFrames().toString(), Collections.frequency(reader.hostFrames(), "151") == 2);
	}
}
