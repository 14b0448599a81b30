/*
 * Checks the list NepClientHelper.getConnectedTerminalList builds under Robolectric. A reader
 * attached over USB, two bonded Bluetooth devices and one saved IP terminal must come back as four
 * entries, with the USB reader first and the IP terminal last. The UsbWire.Connection shadow and
 * ReaderLinks connect the StandInReader objects to the USB and Bluetooth sides. The detach after
 * each test removes them, so later tests start with no reader.
 */
package com.sylavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.sylavex.common.client.helper.NepClientHelper;
import com.sylavex.common.client.model.ClientType;
import com.sylavex.common.client.model.ConnectedTerminal;
import com.sylavex.common.client.model.Connectivity;
import com.sylavex.stubs.reader.ReaderLinks;
import com.sylavex.stubs.reader.StandInReader;
import com.sylavex.stubs.usb.UsbWire;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.annotation.Config;

/**
 * Connected-terminal discovery probes the USB reader (151 → its serial), then lists the bonded
 * reader and payment terminal, then the IP terminals.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbWire.Connection.class)
public class ReaderStandInLinkTest {

	@After
	public void detach() {
		ReaderLinks.detach();
	}

	@Test(timeout = 30000)
	public void discoveryListsTheUsbReaderThenBondedDevicesThenIpTerminals() {
		Context context = RuntimeEnvironment.getApplication();
		ReaderLinks.attachUsb(new StandInReader("10000052", "t2.30.60"), context);
		// Taken right after the USB attach and before discovery runs, so the later isOpen check is
		// made on that reader's wire.
		UsbWire probed = UsbWire.next;
		ReaderLinks.attachBluetooth(new StandInReader("20000077", "t2.30.60"), "SPm20-20000077");

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice terminal = ShadowBluetoothDevice.newInstance("00:0B:CE:00:00:42");
		((ShadowBluetoothDevice) Shadow.extract(terminal)).setName("NEP-0042");
		// The adapter's set is copied and the terminal added, so the reader bonded by
		// attachBluetooth stays in the list and the second device joins it.
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		bonded.add(terminal);
		((ShadowBluetoothAdapter) Shadow.extract(adapter)).setBondedDevices(bonded);
		// One saved IP terminal, which the list must place after all USB and Bluetooth entries.
		NepClientHelper.setIpTerminalList(context, Collections.singletonList(
				new ConnectedTerminal(Connectivity.IP, ClientType.ALLPOS, "Caisse 1", "127.0.0.1")));

		List<ConnectedTerminal> found = NepClientHelper.getConnectedTerminalList(context);

		assertEquals(4, found.size());
		assertEquals(Connectivity.USB, found.get(0).getConnectivity());
		assertEquals(ClientType.MPOS, found.get(0).getClientType());
		assertEquals("10000052", found.get(0).getLabel());
		// The probe frees the reader's USB connection for the client that will use it.
		assertFalse(probed.isOpen());
		// The two bonded devices come in the adapter's order; each is typed by its name.
		for (ConnectedTerminal bluetooth : found.subList(1, 3)) {
			assertEquals(Connectivity.BT, bluetooth.getConnectivity());
			assertEquals(bluetooth.getLabel().startsWith("NEP-") ? ClientType.ALLPOS : ClientType.MPOS,
					bluetooth.getClientType());
		}
		// Compared as sets, so the test does not depend on which of the two bonded devices comes
		// first.
		assertEquals(new HashSet<String>(java.util.Arrays.asList("SPm20-20000077", "NEP-0042")),
				new HashSet<String>(java.util.Arrays.asList(found.get(1).getLabel(), found.get(2).getLabel())));
		assertEquals(Connectivity.IP, found.get(3).getConnectivity());
		assertEquals("127.0.0.1", found.get(3).getIp());
	}
}
