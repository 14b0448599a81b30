/*
 * Runs AllPosClient end to end under Robolectric against a PaymentTerminal on its fixed port,
 * started fresh before each test with one known cashier and stopped after it. Each test calls a
 * client job, and the client talks to the terminal over TCP. The terminal's prompts come back
 * through App.postUIRequest, and the result callback lands in App's queue, where next waits for
 * it. Tests set the terminal's public fields (delays, serial, applications, parameters URL) before
 * the job they affect, so the order of setting and calling matters.
 */
package com.sylavex.allpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sylavex.InactivityMonitor;
import com.sylavex.RecordingApp;
import com.sylavex.allpos.controller.AllPosClient;
import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.Currency;
import com.sylavex.common.client.model.GlobalStatus;
import com.sylavex.common.client.model.LoadBalancingAlgorithm;
import com.sylavex.common.client.model.LoginRequest;
import com.sylavex.common.client.model.LoginResponse;
import com.sylavex.common.client.model.TerminalInformation;
import com.sylavex.common.client.model.TransactionRequest;
import com.sylavex.common.client.model.TransactionResponse;
import com.sylavex.common.client.model.TransactionType;
import com.sylavex.stubs.backoffice.BackOfficeServer;
import com.sylavex.stubs.terminal.PaymentTerminal;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AllPosClient's jobs as an app runs them, against the stand-in terminal on 127.0.0.1:8888. */
@RunWith(RobolectricTestRunner.class)
public class AllPosClientTest {

	private static final Currency EUR = new Currency("EUR", 2, 978);

	/**
	 * The app: answers the terminal's questions with "OUI", its entries with 654321, its menus with
	 * the last choice, and records every result.
	 */
	static final class App extends RecordingApp {
		/**
		 * A CopyOnWriteArrayList because the client's thread adds prompts while the test thread
		 * reads them.
		 */
		final List<UIRequest> prompts = new CopyOnWriteArrayList<UIRequest>();
		/**
		 * Volatile, so a hook set by the test thread is seen by the client thread; it runs only
		 * for prompts that are not a question, an entry or a menu.
		 */
		volatile Runnable onDisplay;

		public String postUIRequest(UIRequest request) {
			prompts.add(request);
			if (request.getActionType() == ActionType.QUESTION) {
				return "OUI";
			}
			if (request.getActionType() == ActionType.KEYS_ENTRY) {
				// The entry answer carries the button, then the keyed value after a ';'; the
				// forced-call test reads 654321 back as the authorisation number.
				return "Valider;654321";
			}
			if (request.getActionType() == ActionType.MENU) {
				// With CB and VISA on offer, this choice gives the menu test VISA.
				return request.getLabelList()[request.getLabelList().length - 1];
			}
			if (onDisplay != null) {
				onDisplay.run();
			}
			return null;
		}

		<T> T next(Class<T> type) throws InterruptedException {
			// Waits up to 20 s for the next recorded result; if a result of another type comes
			// first, cast throws ClassCastException and the test fails.
			Object result = results.poll(20, TimeUnit.SECONDS);
			assertNotNull("no callback within 20 s", result);
			return type.cast(result);
		}
	}

	private PaymentTerminal terminal;
	private App app;
	private AllPosClient client;

	@Before
	public void setUp() throws Exception {
		terminal = new PaymentTerminal(PaymentTerminal.PORT);
		terminal.addCashier("cashier", "1234");
		terminal.start();
		app = new App();
		Logger logger = Logger.getLogger("allpos-test");
		// WARNING keeps the client's logging to problems only.
		logger.setLevel(Level.WARNING);
		client = new AllPosClient(app, logger, RuntimeEnvironment.getApplication(), false);
	}

	@After
	public void tearDown() {
		client.interrupt();
		// Stopping the terminal frees its fixed port for the next test's setUp.
		terminal.stop();
	}

	private LoginResponse login() throws InterruptedException {
		// The cashier is the one added to the terminal in setUp, so this login succeeds on the
		// terminal alone, unlike the back-office relay case.
		client.login(new LoginRequest("cashier", "1234", null, new String[] { "http://127.0.0.1:9/nepweb" },
				LoadBalancingAlgorithm.FIRST_ALIVE, "127.0.0.1", "Stub"));
		return app.next(LoginResponse.class);
	}

	private TransactionResponse debit(long amount) throws InterruptedException {
		client.startTransaction(new TransactionRequest(TransactionType.DEBIT, amount, EUR, false, "T-" + amount));
		return app.next(TransactionResponse.class);
	}

	@Test(timeout = 60000)
	public void loginOverTcpGivesTheTerminalsTokenAndCurrencies() throws Exception {
		LoginResponse response = login();

		assertTrue(response.isSuccessful());
		assertTrue(response.getToken().matches("[0-9a-f]{16}"));
		assertEquals(2, response.getCurrencyList().size());
		assertEquals("CHF", response.getCurrencyList().get(1).getAlphaCode());
		assertEquals(terminal.serialNumber, response.getTerminalSerialNumber());
	}

	@Test(timeout = 60000)
	public void cashierTheTerminalDoesNotKnowIsCheckedByTheBackOfficeThroughTheRelay() throws Exception {
		BackOfficeServer backOffice = BackOfficeServer.withDefaultData();
		try {
			// Serial, model and store are set to the device and store that the NepWebClient login
			// test also uses with the default back-office data, so the relayed login is matched
			// there.
			terminal.serialNumber = "DEV0001";
			terminal.model = "SPm20";
			terminal.store = "S01";
			LoginRequest request = new LoginRequest("alice", "alice-pw", null, new String[] { backOffice.start(0) },
					LoadBalancingAlgorithm.FIRST_ALIVE, "127.0.0.1", "Stub");
			request.setMerchantId("M001");
			client.login(request);

			LoginResponse response = app.next(LoginResponse.class);
			assertTrue(response.isSuccessful());
			assertEquals("USD", response.getCurrencyList().get(1).getAlphaCode());
			assertEquals("Boutique Démo", response.getMerchantLabel());
			assertEquals(2, response.getAccessLevel());
		} finally {
			backOffice.stop();
		}
	}

	@Test(timeout = 60000)
	public void debitAnsweredOnThePromptIsAuthorisedOnlineAndAboveTheCeilingRefused() throws Exception {
		login();

		TransactionResponse accepted = debit(4550);
		assertTrue(accepted.isSuccessful());
		// This is the terminal's first online authorisation, hence 000001; the refund test's next
		// one is 000002.
		assertEquals("000001", accepted.getAuthorizationNumber());
		assertEquals(4550, accepted.getAmount());
		assertEquals("497010******4455", accepted.getMaskedPan());
		assertEquals(Arrays.asList(11), accepted.getExtendedResultList());
		assertEquals(ActionType.MESSAGE, app.prompts.get(0).getActionType());
		// Prompt 0 is a plain message and prompt 1 shows the amount: 4550 minor units with EUR's 2
		// decimals gives 45,50.
		assertTrue(app.prompts.get(1).getMessage().contains("45,50 EUR"));

		// One unit above the terminal's ceiling is enough for the refusal with extended result 25.
		TransactionResponse refused = debit(terminal.ceiling + 1);
		assertEquals(GlobalStatus.REFUSED, refused.getGlobalStatus());
		assertEquals(Arrays.asList(25), refused.getExtendedResultList());
	}

	private String report(TransactionType type) throws InterruptedException {
		client.startTransaction(new TransactionRequest(type, 0, EUR, false, "REPORT"));
		return app.next(TransactionResponse.class).getCustomerTicket();
	}

	@Test(timeout = 60000)
	public void eachReportHasItsOwnContentAndTheReconciliationClosesTheSession() throws Exception {
		login();
		debit(4550);

		assertTrue(report(TransactionType.HARDWARE_REPORT).contains("TERMINAL " + terminal.serialNumber + "\n"));
		assertTrue(report(TransactionType.SUMMARY_REPORT).startsWith("RAPPORT\nDEBITS 1\n"));
		// Run twice: the first reconciliation reports session 1 with the one debit and the second
		// reports session 2 with none, so each reconciliation closes the session and resets the
		// debit count.
		assertTrue(report(TransactionType.RECONCILIATION_REPORT).startsWith("TELECOLLECTE 1\nDEBITS 1\n"));
		assertTrue(report(TransactionType.RECONCILIATION_REPORT).startsWith("TELECOLLECTE 2\nDEBITS 0\n"));
	}

	@Test(timeout = 60000)
	public void cardWithTwoApplicationsPaysWithTheOneChosenOnTheMenu() throws Exception {
		terminal.applications = new String[] { "CB", "VISA" };
		login();

		TransactionResponse response = debit(4550);

		assertTrue(response.isSuccessful());
		assertEquals("VISA", response.getScheme());
		assertEquals(ActionType.MENU, app.prompts.get(1).getActionType());
	}

	@Test(timeout = 60000)
	public void refundIsAuthorisedOnlineAndAVoidCancelsARecordedDebitOnce() throws Exception {
		login();
		debit(4550);

		// The refund after a debit gets the next authorisation number, 000002.
		client.startTransaction(new TransactionRequest(TransactionType.CREDIT, 1000, EUR, false, "R-1"));
		TransactionResponse refund = app.next(TransactionResponse.class);
		assertTrue(refund.isSuccessful());
		assertEquals("000002", refund.getAuthorizationNumber());

		TransactionRequest request = new TransactionRequest(TransactionType.VOID, 4550, EUR, false, "V-1");
		request.setRefMerchantTransactionId("T-4550");
		client.startTransaction(request);
		assertTrue(app.next(TransactionResponse.class).isSuccessful());

		// The same void request again: debit T-4550 is already cancelled, so the terminal refuses
		// with 28, unlike the 27 given for a debit it never recorded.
		client.startTransaction(request);
		TransactionResponse again = app.next(TransactionResponse.class);
		assertEquals(GlobalStatus.REFUSED, again.getGlobalStatus());
		assertEquals(Arrays.asList(28), again.getExtendedResultList());
	}

	@Test(timeout = 60000)
	public void voidOfADebitNeverRecordedIsRefused() throws Exception {
		login();
		TransactionRequest request = new TransactionRequest(TransactionType.VOID, 4550, EUR, false, "V-2");
		request.setRefMerchantTransactionId("T-unknown");
		client.startTransaction(request);

		TransactionResponse response = app.next(TransactionResponse.class);
		assertEquals(GlobalStatus.REFUSED, response.getGlobalStatus());
		assertEquals(Arrays.asList(27), response.getExtendedResultList());
	}

	@Test(timeout = 60000)
	public void parametersTheTerminalDownloadsThroughThePosApplyToTheNextDebit() throws Exception {
		HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A local HTTP server on a free loopback port serves the parameters file; the terminal is
		// given its URL before login, and the file sets the ceiling to 3000.
		files.createContext("/params.txt", exchange -> {
			byte[] body = "CEILING=3000\n".getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		files.start();
		try {
			terminal.parametersUrl = "http://127.0.0.1:" + files.getAddress().getPort() + "/params.txt";
			login();

			// 4000 is above the downloaded ceiling of 3000, so the refusal has the same extended
			// result, 25, as the ceiling case.
			TransactionResponse response = debit(4000);
			assertEquals(GlobalStatus.REFUSED, response.getGlobalStatus());
			assertEquals(Arrays.asList(25), response.getExtendedResultList());
		} finally {
			files.stop(0);
		}
	}

	@Test(timeout = 60000)
	public void forcedCallTakesTheAuthorisationNumberKeyedOnTheEntryPrompt() throws Exception {
		login();
		// The fourth argument, true, asks for a forced call; the number keyed on the entry prompt,
		// which is the third prompt, becomes the authorisation number.
		client.startTransaction(new TransactionRequest(TransactionType.DEBIT, 1500, EUR, true, "T-forced"));

		TransactionResponse response = app.next(TransactionResponse.class);
		assertTrue(response.isSuccessful());
		assertEquals("654321", response.getAuthorizationNumber());
		assertEquals(ActionType.KEYS_ENTRY, app.prompts.get(2).getActionType());
	}

	@Test(timeout = 60000)
	public void abortEndsTheRunningTransaction() throws Exception {
		login();
		// A 15 s card delay keeps the transaction waiting, so the abort lands while it is still
		// running.
		terminal.cardDelayMs = 15000;
		app.onDisplay = new Runnable() {
			public void run() {
				// Called from inside postUIRequest on the client's side, when the terminal shows a
				// message.
				client.abort();
			}
		};

		TransactionResponse response = debit(1500);

		assertEquals(GlobalStatus.REFUSED, response.getGlobalStatus());
		assertEquals(Arrays.asList(31), response.getExtendedResultList());
	}

	@Test(timeout = 60000)
	public void requestWhileTheTerminalIsBusyIsNotAcknowledged() throws Exception {
		login();
		terminal.cardDelayMs = 15000;
		app.onDisplay = new Runnable() {
			public void run() {
				// Starts a second debit from within the first one's display prompt, while the
				// terminal is busy; the first TransactionResponse queued carries ERROR with 106.
				client.startTransaction(new TransactionRequest(TransactionType.DEBIT, 700, EUR, false, "T-second"));
			}
		};
		client.startTransaction(new TransactionRequest(TransactionType.DEBIT, 1500, EUR, false, "T-first"));

		TransactionResponse response = app.next(TransactionResponse.class);
		assertEquals(GlobalStatus.ERROR, response.getGlobalStatus());
		assertEquals(Arrays.asList(106), response.getExtendedResultList());
	}

	@Test(timeout = 60000)
	public void terminalInformationComesFromTheTerminal() throws Exception {
		login();
		client.getTerminalInformation();

		TerminalInformation information = app.next(TerminalInformation.class);
		assertEquals("STUB-TCP", information.getModel());
		assertEquals(terminal.serialNumber, information.getSerialNumber());
		assertEquals("FW-1.0", information.getFirmware());
	}

	@Test(timeout = 60000)
	public void uiRequestIsShownOnTheTerminal() throws Exception {
		login();
		long start = System.currentTimeMillis();
		client.startUIRequest(new UIRequest(ActionType.MESSAGE, "MERCI DE PATIENTER"));

		assertEquals("MERCI DE PATIENTER", terminal.display);
		// The check comes right after the call returns, so the display must already be set, and
		// the call must have taken under 10 s.
		assertTrue(System.currentTimeMillis() - start < 10000);
	}

	@Test(timeout = 60000)
	public void offlineDebitIsCountedInTheLocalTransactionList() throws Exception {
		login();
		TransactionResponse offline = debit(1500);
		// The 1500 debit comes back in local mode, unlike the 4550 debit authorised online in
		// another test.
		assertTrue(offline.isLocalMode());

		client.fetchLocalTransactionList();
		// fetchLocalTransactionListEnded records a boxed Integer, which is why the count is taken
		// as Integer.
		assertEquals(Integer.valueOf(1), app.next(Integer.class));
	}

	@Test(timeout = 60000)
	public void silentTerminalEndsTheTransactionWithTheWatchdogTimeout() throws Exception {
		login();
		terminal.cardDelayMs = 60000;
		client.startTransaction(new TransactionRequest(TransactionType.DEBIT, 1500, EUR, false, "T-silent"));
		// Waits until the first prompt arrives, so the transaction is running before the activity
		// clock is moved back.
		while (app.prompts.isEmpty()) {
			Thread.sleep(10);
		}
		Thread.sleep(500);
		// the terminal has been silent since the card prompt: 95 s pass on the link's clock
		InactivityMonitor.lastActivityTime = System.currentTimeMillis() - 96000;

		TransactionResponse response = app.next(TransactionResponse.class);
		assertEquals(GlobalStatus.ERROR, response.getGlobalStatus());
		// 104 is the watchdog timeout's extended result, distinct from the busy terminal's 106.
		assertEquals(Arrays.asList(104), response.getExtendedResultList());
	}
}
