package com.sylavex.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sylavex.common.client.callback.ActionType;
import com.sylavex.RecordingApp;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.ClientType;
import com.sylavex.common.client.model.ConnectedTerminal;
import com.sylavex.common.client.model.Connectivity;
import com.sylavex.common.client.model.GlobalStatus;
import com.sylavex.common.client.model.LoadBalancingAlgorithm;
import com.sylavex.common.client.model.LoginRequest;
import com.sylavex.common.client.model.LoginResponse;
import com.sylavex.mpos.controller.MPosClient;
import com.sylavex.stubs.backoffice.BackOfficeServer;
import com.sylavex.stubs.reader.ReaderLinks;
import com.sylavex.stubs.reader.StandInReader;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Deque;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * The app side of the MPosClient tests: the stand-in back office on loopback, the stand-in reader
 * bonded over Bluetooth (or plugged in over USB), a client built and started as an app does it, and a callback that records
 * every prompt and result.
 */
public abstract class MPosApp extends RecordingApp {

	static final String READER = "SPm20-20000077";

	protected BackOfficeServer backOffice;
	protected String url;
	protected StandInReader reader;
	protected MPosClient client;
	final List<String> prompts = new CopyOnWriteArrayList<String>();
	/** Answers given to KEYS_ENTRY dialogs, in order; other dialogs get their first label. */
	final Deque<String> answers = new ConcurrentLinkedDeque<String>();

	@Before
	public void startApp() throws Exception {
		// A merchant with one store, whose terminal is the reader (pre-serial + serial, model).
		String data = "\nmerchant|M003|Sylavex Demo|Boutique Lecteur|978|100|150000|15|0|1\nstore|M003|L01|Comptoir"
				+ "\nuser|M003|dave|dave-pw|2|dave@example.invalid|0\nterminal|200020000077|SPm2|M003|1|1"
				+ "\ntransaction|M003|R7001|INITIAL_RESERVATION|15000|EUR|ACCEPTED|dave|CB|200020000077|60|1"
				+ "\ntransaction|M003|C000|DEBIT|1200|EUR|ACCEPTED|dave|CB|200020000077|30|1\n";
		StringBuilder all = new StringBuilder();
		try (Scanner lines = new Scanner(BackOfficeServer.class.getResourceAsStream("backoffice.txt"), "UTF-8")) {
			while (lines.hasNextLine()) {
				String line = lines.nextLine();
				if (withTables() || !line.startsWith("table|")) {
					all.append(line).append('\n');
				}
			}
		}
		backOffice = new BackOfficeServer(new ByteArrayInputStream(all.append(data).toString().getBytes(StandardCharsets.UTF_8)));
		url = backOffice.start(0);
		reader = new StandInReader("20000077", "t2.30.60");
		if (overUsb()) {
			ReaderLinks.attachUsb(reader, RuntimeEnvironment.getApplication());
		} else {
			ReaderLinks.attachBluetooth(reader, READER);
		}
		client = new MPosClient(this, Logger.getLogger("app"), false, RuntimeEnvironment.getApplication(), false, false);
		client.start();
	}

	/** Whether the reader is plugged in over USB (else bonded over Bluetooth). */
	protected boolean overUsb() {
		return false;
	}

	/**
	 * Whether the server holds the EMV parameter tables. Without them it sends none to download,
	 * and the login does not restart the reader (a 60 s wait).
	 */
	protected boolean withTables() {
		return false;
	}

	@After
	public void stopApp() {
		client.logoff();
		client.interrupt();
		ReaderLinks.detach();
		backOffice.stop();
	}

	LoginRequest request(String user, String password, String token) {
		LoginRequest request = new LoginRequest(user, password, token, new String[] { url }, LoadBalancingAlgorithm.FIRST_ALIVE,
				overUsb() ? new ConnectedTerminal(Connectivity.USB, ClientType.MPOS, "20000077")
						: new ConnectedTerminal(Connectivity.BT, ClientType.MPOS, READER), null);
		request.setMerchantId("M003");
		return request;
	}

	LoginResponse login() throws InterruptedException {
		client.login(request("dave", "dave-pw", null));
		// After a download the client restarts the reader and waits 60 s before reconnecting.
		LoginResponse response = next(LoginResponse.class, 150);
		assertEquals(response.getExtendedResultList() + " " + prompts, GlobalStatus.SUCCESS, response.getGlobalStatus());
		return response;
	}

	<T> T next(Class<T> type) throws InterruptedException {
		return next(type, 60);
	}

	<T> T next(Class<T> type, int seconds) throws InterruptedException {
		Object result = results.poll(seconds, TimeUnit.SECONDS);
		assertNotNull("no callback within " + seconds + " s; prompts: " + prompts, result);
		return type.cast(result);
	}

	public String postUIRequest(UIRequest request) {
		prompts.add(request.getActionType() + ":" + request.getMessage());
		if (request.getActionType() == ActionType.KEYS_ENTRY) {
			return answers.poll();
		}
		if (request.getActionType() == ActionType.QUESTION || request.getActionType() == ActionType.MENU) {
			String[] labels = request.getLabelList();
			return labels != null && labels.length > 0 ? labels[0] : "VALIDER";
		}
		return "VALIDER";
	}
}
