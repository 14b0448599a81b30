package com.sylavex;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sylavex.common.client.helper.NepClientHelper;
import com.sylavex.common.client.model.ClientType;
import com.sylavex.common.client.model.ConnectedTerminal;
import com.sylavex.common.client.model.Connectivity;
import com.sylavex.stubs.reader.ReaderLinks;
import com.sylavex.stubs.reader.StandInReader;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** H2: connected-terminal discovery probes the USB reader (151 → its serial), then lists bonded readers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderLinks.UsbConnection.class)
public class ReaderStandInLinkTest {

	@After
	public void detach() {
		ReaderLinks.detach();
	}

	@Test(timeout = 30000)
	public void discoveryNamesTheUsbReaderBySerialAndTheBondedReaderByName() {
		Context context = RuntimeEnvironment.getApplication();
		ReaderLinks.attachUsb(new StandInReader("10000052", "t2.30.60"), context);
		ReaderLinks.attachBluetooth(new StandInReader("20000077", "t2.30.60"), "SPm20-20000077");

		List<ConnectedTerminal> found = NepClientHelper.getConnectedTerminalList(context);

		assertEquals(2, found.size());
		assertEquals(Connectivity.USB, found.get(0).getConnectivity());
		assertEquals(ClientType.MPOS, found.get(0).getClientType());
		assertEquals("10000052", found.get(0).getLabel());
		assertEquals(Connectivity.BT, found.get(1).getConnectivity());
		assertEquals("SPm20-20000077", found.get(1).getLabel());
	}
}
