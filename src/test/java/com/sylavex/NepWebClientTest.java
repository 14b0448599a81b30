/*
 * Runs NepWebClient against a BackOfficeServer that is started on a free loopback port before each
 * test and stopped after it. Each test builds its own client from a URL list and a load-balancing
 * mode and sends XPDE requests built by XpdeRequestBuilder. It then checks the raw XPDEResponse,
 * or passes it to a TerminalAppContext through applyResponse and checks what the context took in.
 * The tests cover an accepted and a refused login, moving on past a dead URL, and the text form of
 * a stored response.
 */
package com.sylavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sylavex.common.client.model.LoadBalancingAlgorithm;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResultEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;
import com.sylavex.stubs.backoffice.BackOfficeServer;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** NepWebClient against the stand-in back office on loopback. */
public class NepWebClientTest {

	private BackOfficeServer backOffice;
	private String url;

	@Before
	public void startBackOffice() throws Exception {
		backOffice = BackOfficeServer.withDefaultData();
		// Port 0 lets the system pick a free port, and start returns the URL the clients must use,
		// so no test hard-codes a port.
		url = backOffice.start(0);
	}

	@After
	public void stopBackOffice() {
		backOffice.stop();
	}

	private static TerminalAppContext terminal() {
		// The device name matches the one login sends, and S01 is the store the accepted login is
		// expected to leave in place.
		TerminalAppContext context = new TerminalAppContext(null, "DEV0001", null, null, null, null);
		context.merchantIdentifier = "M001";
		context.storeIdentifier = "S01";
		return context;
	}

	private static XPDEResponse login(NepWebClient client, String password) {
		return client.send(XpdeRequestBuilder.createLoginRequest(client.listener, "alice", password, "fr", null,
				"DEV0001", "SPm20"));
	}

	private static String deadUrl() throws Exception {
		// The socket is closed when the try ends, so the returned URL names a port that was free a
		// moment ago and now has no listener, and connections to it fail.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/";
		}
	}

	@Test
	public void loginIsAcceptedAndTakenInByTheContext() {
		NepWebClient client = new NepWebClient(new String[] { url }, LoadBalancingAlgorithm.FIRST_ALIVE.code, null, false);
		client.listener = terminal();
		client.listener.applyResponse(login(client, "alice-pw"));

		assertEquals(ResultEnumeration.SUCCESS.value, client.listener.globalStatus);
		assertNotNull(client.listener.userToken);
		assertEquals("EUR:2:978;USD:2:840", client.listener.currencyList);
		assertEquals("1", client.listener.flagMap.get("TIP"));
		assertTrue(client.listener.nxsFlag);
		assertEquals(2, client.listener.merchantStores.size());
		assertEquals("S01", client.listener.storeIdentifier);
		assertEquals(2, client.listener.accessLevel);
	}

	@Test
	public void wrongPasswordIsRefused() {
		NepWebClient client = new NepWebClient(new String[] { url }, LoadBalancingAlgorithm.FIRST_ALIVE.code, null, false);
		client.listener = terminal();
		client.listener.applyResponse(login(client, "wrong"));

		assertEquals(ResultEnumeration.REFUSED.value, client.listener.globalStatus);
		assertEquals(Arrays.asList(60), client.listener.extendedResultList);
		assertNull(client.listener.userToken);
	}

	@Test
	public void nextUrlIsTriedWhenOneIsDeadInEveryMode() throws Exception {
		String dead = deadUrl();
		for (LoadBalancingAlgorithm mode : LoadBalancingAlgorithm.values()) {
			NepWebClient client = new NepWebClient(new String[] { dead, url }, mode.code, null, false);
			// There are three calls per mode, so a mode that rotates through the two URLs also
			// starts from the dead one on some call and must move on to the live one.
			for (int i = 0; i < 3; i++) {
				XPDEResponse response = client.send(XpdeRequestBuilder.createMerchantViewRequest("M001"));
				assertNotNull(mode + " call " + i, response);
				assertEquals("M001", response.responseBody.getDataResponse.body.rowList.get(0).fieldList.get(0).val);
			}
		}
		NepWebClient allDead = new NepWebClient(new String[] { dead }, LoadBalancingAlgorithm.ROUND_ROBIN.code, null, false);
		// With only dead URLs there is nothing to fall back to, and send returns null instead of
		// throwing.
		assertNull(allDead.send(XpdeRequestBuilder.createMerchantViewRequest("M001")));
	}

	@Test
	public void storedResponseReadsBackAndUnreadableTextGivesNull() {
		NepWebClient client = new NepWebClient(new String[] { url }, LoadBalancingAlgorithm.FIRST_ALIVE.code, null, false);
		client.listener = terminal();
		String stored = NepWebClient.serialize(login(client, "alice-pw"));

		TerminalAppContext restored = terminal();
		restored.applyResponse(NepWebClient.deSerialize(stored));
		assertEquals("EUR:2:978;USD:2:840", restored.currencyList);
		assertEquals(stored, NepWebClient.serialize(NepWebClient.deSerialize(stored)));
		assertNull(NepWebClient.deSerialize("<XPDEResponse><broken"));
		assertNull(NepWebClient.deSerialize("plain text"));
	}
}
