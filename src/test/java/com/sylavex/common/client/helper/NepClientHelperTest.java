/*
 * Writes a list of three IP terminals through NepClientHelper into the Robolectric app's storage,
 * then writes an empty list, and reads the result back.
 */
package com.sylavex.common.client.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.sylavex.common.client.model.ClientType;
import com.sylavex.common.client.model.ConnectedTerminal;
import com.sylavex.common.client.model.Connectivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NepClientHelperTest {

	@Test
	public void ipTerminalListIsKeptInOrderAndAnEmptyListWritesNothing() {
		Context context = RuntimeEnvironment.getApplication();
		// When nothing has been stored yet the read gives null, not an empty list.
		assertNull(NepClientHelper.getIpTerminalList(context));

		NepClientHelper.setIpTerminalList(context, Arrays.asList(
				new ConnectedTerminal(Connectivity.IP, ClientType.ALLPOS, "Caisse 1", "127.0.0.1"),
				new ConnectedTerminal(Connectivity.IP, ClientType.ALLPOS, "", "127.0.0.3"),
				new ConnectedTerminal(Connectivity.IP, ClientType.ALLPOS, "Caisse 2", "127.0.0.2")));
		// Had the empty list replaced the stored one, the read below would not return two entries.
		NepClientHelper.setIpTerminalList(context, Collections.<ConnectedTerminal>emptyList());

		List<ConnectedTerminal> read = NepClientHelper.getIpTerminalList(context);
		// Three entries written and two read: the entry with an empty label is dropped, and the
		// other two keep their order.
		assertEquals(2, read.size());
		assertEquals("Caisse 1", read.get(0).getLabel());
		assertEquals("127.0.0.1", read.get(0).getIp());
		assertEquals("Caisse 2", read.get(1).getLabel());
		assertEquals(ClientType.ALLPOS, read.get(1).getClientType());
	}
}
