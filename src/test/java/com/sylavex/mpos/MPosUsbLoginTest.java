/*
 * Runs the MPosApp login with the reader plugged in over USB and reads the serial back through
 * getTerminalInformation.
 */
package com.sylavex.mpos;

import static org.junit.Assert.assertEquals;

import com.sylavex.common.client.model.TerminalInformation;
import com.sylavex.stubs.reader.ReaderLinks;
import com.sylavex.stubs.usb.UsbWire;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The login reads the reader plugged in over USB. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbWire.Connection.class)
public class MPosUsbLoginTest extends MPosApp {

	/**
	 * Returning true makes MPosApp attach the reader over USB and send a USB ConnectedTerminal
	 * labelled 20000077. The class's UsbWire.Connection shadow goes with that link.
	 */
	@Override
	protected boolean overUsb() {
		return true;
	}

	@Test(timeout = 120000)
	public void loginReadsTheUsbReader() throws Exception {
		login();
		client.getTerminalInformation();
		assertEquals("200020000077", next(TerminalInformation.class).getSerialNumber());
	}
}
