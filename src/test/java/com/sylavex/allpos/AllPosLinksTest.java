package com.sylavex.allpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sylavex.allpos.controller.AllPosClient;
import com.sylavex.common.client.model.ClientType;
import com.sylavex.common.client.model.ConnectedTerminal;
import com.sylavex.common.client.model.Connectivity;
import com.sylavex.common.client.model.LoadBalancingAlgorithm;
import com.sylavex.common.client.model.LoginRequest;
import com.sylavex.common.client.model.LoginResponse;
import com.sylavex.stubs.terminal.PaymentTerminal;
import com.sylavex.stubs.terminal.TerminalLinks;
import com.sylavex.stubs.usb.UsbWire;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The terminal login over the links an app selects with a ConnectedTerminal: Bluetooth, USB and PAX USB. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbWire.Connection.class)
public class AllPosLinksTest {

	private final PaymentTerminal terminal = new PaymentTerminal();
	private AllPosClientTest.App app;
	private AllPosClient client;

	@Before
	public void setUp() {
		// These credentials must match the ones the login helper sends.
		terminal.addCashier("cashier", "1234");
		app = new AllPosClientTest.App();
		Logger logger = Logger.getLogger("allpos-test");
		// Only WARNING and above get through from this logger.
		logger.setLevel(Level.WARNING);
		client = new AllPosClient(app, logger, RuntimeEnvironment.getApplication(), false);
	}

	@After
	public void tearDown() {
		client.interrupt();
		TerminalLinks.detach();
		terminal.stop();
	}

	private LoginResponse login(Connectivity connectivity, String label) throws InterruptedException {
		// The request carries one back-office URL on loopback and uses FIRST_ALIVE. The
		// ConnectedTerminal chooses the link, and for Bluetooth its label names the bonded device.
		client.login(new LoginRequest("cashier", "1234", null, new String[] { "http://127.0.0.1:9/nepweb" },
				LoadBalancingAlgorithm.FIRST_ALIVE, new ConnectedTerminal(connectivity, ClientType.ALLPOS, label), "Stub"));
		// Takes the next LoginResponse the app records; the test's 60 s timeout bounds the wait.
		return app.next(LoginResponse.class);
	}

	@Test(timeout = 60000)
	public void loginOverBluetoothReachesTheBondedTerminal() throws Exception {
		// The label later given to login must equal the name attached here.
		TerminalLinks.attachBluetooth(terminal, "NEP-0001");

		LoginResponse response = login(Connectivity.BT, "NEP-0001");

		assertTrue(response.isSuccessful());
		assertEquals(terminal.serialNumber, response.getTerminalSerialNumber());
	}

	@Test(timeout = 60000)
	public void loginOverUsbReachesThePluggedTerminal() throws Exception {
		// USB needs no label. The PAX test below passes a different pair of numbers here, and that
		// pair is what sends its login through the PAX link.
		TerminalLinks.attachUsb(terminal, RuntimeEnvironment.getApplication(), 1840, 56506);

		LoginResponse response = login(Connectivity.USB, null);

		assertTrue(response.isSuccessful());
		assertEquals(terminal.serialNumber, response.getTerminalSerialNumber());
	}

	@Test(timeout = 60000)
	public void loginOverUsbToAPaxTerminalGoesThroughThePaxLink() throws Exception {
		TerminalLinks.attachUsb(terminal, RuntimeEnvironment.getApplication(), 12216, 8549);

		LoginResponse response = login(Connectivity.USB, null);

		assertTrue(response.isSuccessful());
		assertEquals(terminal.serialNumber, response.getTerminalSerialNumber());
	}
}
