package com.sylavex.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.sylavex.RecordingApp;
import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.GlobalStatus;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.client.model.LoadBalancingAlgorithm;
import com.sylavex.common.client.model.LoginRequest;
import com.sylavex.common.client.model.LoginResponse;
import com.sylavex.common.client.model.TransactionRequest;
import com.sylavex.common.client.model.TransactionResponse;
import com.sylavex.common.client.model.TransactionType;
import com.sylavex.standalone.controller.StandAloneClient;
import com.sylavex.stubs.backoffice.BackOfficeServer;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The StandAloneClient payment jobs against the stand-in back office, as an app runs them. */
@RunWith(RobolectricTestRunner.class)
public class StandAlonePaymentTest {

	/** The app's callback: prompts are answered from a table of message codes or prefixes, results queued. */
	static final class App extends RecordingApp {
		/**
		 * Keys are either a MessageCode name or a prefix of the prompt text. Insertion order is
		 * kept, so when two prefixes match, the one put first wins.
		 */
		final Map<String, String> answers = new LinkedHashMap<>();
		/**
		 * Synchronized because the client's callbacks write to it while the test reads and clears
		 * it.
		 */
		final List<String> prompts = Collections.synchronizedList(new ArrayList<>());
		/** Told the text of a QR code shown, one second after it is shown (the customer scanning it). */
		volatile Consumer<String> onQr;

		public String postUIRequest(UIRequest request) {
			// String.valueOf turns a null message into "null", so the prefix checks below never
			// meet null.
			String text = String.valueOf(request.getMessage());
			prompts.add(request.getActionType() + ":" + text);
			// Only a display-required prompt starts this, and only while onQr is set. The first
			// label holds the code's text.
			if (request.getCode() == MessageCode.CODE_DISPLAY_REQUIRED && onQr != null) {
				String qr = request.getLabelList()[0];
				// The one-second delay lets this callback return and the client go on waiting
				// before the payment or the abort happens. If interrupted, the thread leaves
				// without calling onQr.
				new Thread(() -> {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
					onQr.accept(qr);
				}).start();
			}
			// The exact code name wins over any prefix. A key mapped to null answers null, because
			// containsKey is still true.
			if (answers.containsKey(request.getCode().name())) {
				return answers.get(request.getCode().name());
			}
			for (Map.Entry<String, String> a : answers.entrySet()) {
				if (text.startsWith(a.getKey())) {
					return a.getValue();
				}
			}
			// Unmatched questions take their first label, or VALIDER when there are none. Every
			// other unmatched prompt gets null.
			if (request.getActionType() == ActionType.QUESTION) {
				String[] labels = request.getLabelList();
				return labels != null && labels.length > 0 ? labels[0] : "VALIDER";
			}
			return null;
		}

		/**
		 * Waits up to 60 s for the next result and fails with the prompts seen so far.
		 */
		Object next() throws InterruptedException {
			Object result = results.poll(60, TimeUnit.SECONDS);
			assertNotNull("no callback; prompts: " + prompts, result);
			return result;
		}
	}

	@Rule
	public final TestName name = new TestName();
	private BackOfficeServer backOffice;
	private App app;
	private StandAloneClient client;

	/** Starts the stand-in with its data file and the extra records given, then logs in as the app does. */
	private void login(String extraData) throws Exception {
		// Fixes the device's Android ID before the client is created.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "AND0001");
		// The extra records follow the data file, wrapped in newlines so the first starts on its
		// own line even if the file lacks a final newline.
		backOffice = new BackOfficeServer(new SequenceInputStream(BackOfficeServer.class.getResourceAsStream("backoffice.txt"),
				new ByteArrayInputStream(("\n" + extraData + "\n").getBytes(StandardCharsets.UTF_8))));
		// start(0) takes a free port and returns the URL the login uses.
		String url = backOffice.start(0);
		app = new App();
		client = new StandAloneClient(app, Logger.getLogger("test"), false, RuntimeEnvironment.getApplication());
		client.start();
		// The cast picks the constructor overload that takes a String in place of a terminal.
		client.login(new LoginRequest("alice", "alice-pw", null, new String[] { url }, LoadBalancingAlgorithm.FIRST_ALIVE, (String) null, null));
		assertEquals(GlobalStatus.SUCCESS, ((LoginResponse) app.next()).getGlobalStatus());
		// Put after the login, so every later prompt starting with Choix Ilot gets this answer.
		app.answers.put("Choix Ilot", "Centre Ville");
	}

	@Before
	public void login() throws Exception {
		// The serverKeyEntry tests need an extra data record, so they call login(String)
		// themselves.
		if (!name.getMethodName().startsWith("serverKeyEntry")) {
			login("");
		}
	}

	@After
	public void stop() {
		client.interrupt();
		backOffice.stop();
	}

	private TransactionResponse keyed(TransactionType type, long amount, String id, String ref) throws Exception {
		// putIfAbsent keeps any answer a test set first, such as another card number or expiry.
		// Key entries take the form of the validating label, a semicolon and the keyed text.
		app.answers.putIfAbsent("Choix Accepteur", "Saisie manuelle - VAD");
		app.answers.putIfAbsent("Numero de carte", "VALIDER;4970100000000154");
		app.answers.putIfAbsent("Date de fin", "VALIDER;1249");
		TransactionRequest request = new TransactionRequest(type, amount, null, false, id);
		// Null for all but voids, which name the debit they cancel.
		request.setRefMerchantTransactionId(ref);
		client.startTransaction(request);
		return (TransactionResponse) app.next();
	}

	@Test
	public void keyedDebitIsAcceptedWithItsTicket() throws Exception {
		TransactionResponse response = keyed(TransactionType.DEBIT, 2500, "T100", null);
		assertEquals(GlobalStatus.SUCCESS, response.getGlobalStatus());
		// Only the last four digits of 4970100000000154 stay visible.
		assertEquals("############0154", response.getMaskedPan());
		assertTrue(response.getCustomerTicket().contains("MONTANT 25.00 EUR"));
	}

	@Test
	public void keyedDebitAboveTheMerchantCeilingIsRefused() throws Exception {
		// One cent over 150000.
		TransactionResponse response = keyed(TransactionType.DEBIT, 150001, "T101", null);
		assertEquals(GlobalStatus.REFUSED, response.getGlobalStatus());
		assertTrue(response.getCustomerTicket().contains("REFUSED"));
	}

	@Test
	public void keyedRefundIsAccepted() throws Exception {
		assertEquals(GlobalStatus.SUCCESS, keyed(TransactionType.CREDIT, 700, "T102", null).getGlobalStatus());
	}

	@Test
	public void recordedDebitIsVoidedOnce() throws Exception {
		assertEquals(GlobalStatus.SUCCESS, keyed(TransactionType.DEBIT, 1800, "T103", null).getGlobalStatus());
		assertEquals(GlobalStatus.SUCCESS, keyed(TransactionType.VOID, 1800, "T104", "T103").getGlobalStatus());
		// The second void of T103 is refused, because T103 was already voided.
		assertEquals(GlobalStatus.REFUSED, keyed(TransactionType.VOID, 1800, "T105", "T103").getGlobalStatus());
	}

	@Test
	public void keyedCaptureOpensAReservationThatANoShowDebitCharges() throws Exception {
		// The capture's reservation id is the request's own id, T106.
		TransactionResponse response = keyed(TransactionType.CAPTURE, 9000, "T106", null);
		assertEquals(GlobalStatus.SUCCESS, response.getGlobalStatus());
		assertEquals("T106", response.getReservationId());
		// put replaces the VAD default, so the next debits run as no-shows against a dossier
		// number.
		app.answers.put("Choix Accepteur", "Saisie manuelle - NO SHOW");
		app.answers.put("ENTRER NUMERO DE DOSSIER", "VALIDER;T106");
		assertEquals(GlobalStatus.SUCCESS, keyed(TransactionType.DEBIT, 4000, "T109", null).getGlobalStatus());
		app.answers.put("ENTRER NUMERO DE DOSSIER", "VALIDER;T999");
		// T999 names no reservation, so the debit is refused.
		assertEquals(GlobalStatus.REFUSED, keyed(TransactionType.DEBIT, 4000, "T110", null).getGlobalStatus());
	}

	@Test
	public void qrPaymentIsApprovedOnceTheCustomerPaid() throws Exception {
		// Marks the shown code as paid at the back office one second after it appears.
		app.onQr = qr -> backOffice.payments().paid(qr);
		TransactionRequest request = new TransactionRequest(TransactionType.DEBIT, 4200, null, false, "T107");
		request.setMeanOfPayment("Code");
		client.startTransaction(request);
		TransactionResponse response = (TransactionResponse) app.next();
		assertEquals(GlobalStatus.SUCCESS, response.getGlobalStatus());
		assertTrue(app.prompts.contains("MESSAGE:Scannez pour payer"));
	}

	@Test
	public void scannedReferencePaymentIsAccepted() throws Exception {
		// The Scan payment takes its reference from this key entry.
		app.answers.put("Identifiant / Code", "VALIDER;WALLET0123456789AB");
		TransactionRequest request = new TransactionRequest(TransactionType.DEBIT, 3100, null, false, "T108");
		request.setMeanOfPayment("Scan");
		client.startTransaction(request);
		TransactionResponse response = (TransactionResponse) app.next();
		assertEquals(GlobalStatus.SUCCESS, response.getGlobalStatus());
	}

	// ---- the rules the jobs rest on ----

	@Test
	public void cardNumberFailingTheLuhnCheckEndsTheFlowBeforeAnyServerCall() throws Exception {
		app.answers.put("Choix Accepteur", "Saisie manuelle - VAD");
		// 4970100000000154 passes Luhn: the doubled digits add to 16 and the others to 14, total
		// 30. Changing the last digit to 5 makes the total 31, so the check fails.
		app.answers.put("Numero de carte", "VALIDER;4970100000000155");
		client.startTransaction(new TransactionRequest(TransactionType.DEBIT, 2500, null, false, "T110"));
		TransactionResponse response = (TransactionResponse) app.next();
		assertEquals(GlobalStatus.ERROR, response.getGlobalStatus());
		// The same bad number is given each time, and PAN INVALIDE is shown three times before the
		// flow ends in ERROR.
		assertEquals(3, Collections.frequency(app.prompts, "QUESTION:PAN INVALIDE"));
		// The flow stops before the expiry is asked for, and no ticket is printed.
		assertFalse(app.prompts.contains("KEYS_ENTRY:Date de fin de validite (MMAA)"));
		assertEquals("", response.getCustomerTicket());
	}

	@Test
	public void expiredCardIsRefusedFromTheServerRiskFlag() throws Exception {
		// Expiry 0120 is January 2020, already past.
		app.answers.put("Date de fin", "VALIDER;0120");
		TransactionResponse response = keyed(TransactionType.DEBIT, 2500, "T111", null);
		assertEquals(GlobalStatus.REFUSED, response.getGlobalStatus());
		assertTrue(app.prompts.contains("QUESTION:CARTE PERIMEE"));
		// No AUTOR EN COURS shows that the refusal came before any authorisation call.
		assertFalse(app.prompts.contains("MESSAGE:AUTOR EN COURS"));
	}

	@Test
	public void authorizationIsRefusedWhenTheCardsDebitsPassTheCeiling() throws Exception {
		// Together the two debits on this card reach 160000 cents; the first alone is accepted.
		assertEquals(GlobalStatus.SUCCESS, keyed(TransactionType.DEBIT, 100000, "T112", null).getGlobalStatus());
		// Cleared so that the check below sees only the second debit's prompts.
		app.prompts.clear();
		assertEquals(GlobalStatus.REFUSED, keyed(TransactionType.DEBIT, 60000, "T113", null).getGlobalStatus());
		// This refusal comes after the authorisation call, unlike the expired-card case.
		assertTrue(app.prompts.contains("MESSAGE:AUTOR EN COURS"));
	}

	@Test
	public void referralIsAcceptedWithTheAuthorizationNumberKeyed() throws Exception {
		app.answers.put("Numero de carte", "VALIDER;4970101000000012");
		// Matches the referral prompt by its first line; the next lines hold the card number and
		// the expiry.
		app.answers.put("CENTRE AUTOR 0140000000", "VALIDER;482193");
		TransactionResponse response = keyed(TransactionType.DEBIT, 2500, "T117", null);
		assertEquals(GlobalStatus.SUCCESS, response.getGlobalStatus());
		assertEquals("482193", response.getAuthorizationNumber());
		assertTrue(app.prompts.contains("QUESTION:APPEL PHONIE ?"));
		assertTrue(app.prompts.contains("KEYS_ENTRY:CENTRE AUTOR 0140000000\n4970101000000012\n1249\nNUM AUTO ?"));
	}

	@Test
	public void refusedDebitUnderTheForcingLimitIsForcedByTheMerchant() throws Exception {
		app.answers.put("Numero de carte", "VALIDER;4970103000000018");
		// Choosing APPEL AUTO ? sends the call first. The refusal then leads to the FORCAGE ?
		// question, whose first label forces the debit.
		app.answers.put("MENU_FORCED_TRANSACTION", "APPEL AUTO ?");
		TransactionResponse response = keyed(TransactionType.DEBIT, 900, "T118", null);
		assertEquals(GlobalStatus.SUCCESS, response.getGlobalStatus());
		assertTrue(app.prompts.contains("MESSAGE:PAIEMENT REFUSE"));
		assertTrue(app.prompts.contains("QUESTION:FORCAGE ?"));

		// forced before the call: the authorisation goes as forced and is not refused again
		app.prompts.clear();
		// Choosing FORCAGE ? from the menu forces the debit before the call, so the question is
		// asked only once and no refusal is shown.
		app.answers.put("MENU_FORCED_TRANSACTION", "FORCAGE ?");
		assertEquals(GlobalStatus.SUCCESS, keyed(TransactionType.DEBIT, 900, "T121", null).getGlobalStatus());
		assertEquals(1, Collections.frequency(app.prompts, "QUESTION:FORCAGE ?"));
		assertFalse(app.prompts.contains("MESSAGE:PAIEMENT REFUSE"));
	}

	@Test
	public void partialAuthorizationAcceptedChargesTheCardsBalance() throws Exception {
		app.answers.put("Numero de carte", "VALIDER;4970102000000010");
		TransactionResponse response = keyed(TransactionType.DEBIT, 5000, "T119", null);
		assertEquals(GlobalStatus.SUCCESS, response.getGlobalStatus());
		// 5000 cents asked and 3000 authorised, so the ticket shows 30.00 EUR. The complement
		// prompt shows the remaining 5000 - 3000 = 2000 cents as 20.
		assertTrue(response.getCustomerTicket().contains("MONTANT 30.00 EUR"));
		assertTrue(app.prompts.toString().contains("MONTANT DU COMPLEMENT\n20"));
	}

	@Test
	public void partialAuthorizationDeclinedByTheMerchantIsRefused() throws Exception {
		app.answers.put("Numero de carte", "VALIDER;4970102000000010");
		// NON declines the partial amount, which ends in REFUSED with extended result 30.
		app.answers.put("Choix commer", "NON");
		TransactionResponse response = keyed(TransactionType.DEBIT, 5000, "T120", null);
		assertEquals(GlobalStatus.REFUSED, response.getGlobalStatus());
		assertTrue(response.getExtendedResultList().contains(30));
		assertTrue(app.prompts.contains("MESSAGE:REFUS PORTEUR"));
	}

	@Test
	public void abortWhileTheQrCodeIsUnpaidStopsThePollingAndRefuses() throws Exception {
		// Aborts one second after the code is shown, while it is still unpaid.
		app.onQr = qr -> client.abort();
		TransactionRequest request = new TransactionRequest(TransactionType.DEBIT, 4200, null, false, "T116");
		request.setMeanOfPayment("Code");
		client.startTransaction(request);
		TransactionResponse response = (TransactionResponse) app.next();
		assertEquals(GlobalStatus.REFUSED, response.getGlobalStatus());
		assertTrue(response.getExtendedResultList().contains(30));
	}

	@Test
	public void serverKeyEntryIsAnsweredBeforeThePaymentOpens() throws Exception {
		// The property record adds a key-entry prompt that is asked before the payment opens.
		login("property|M001|PAYMENT_KEY_ENTRY|NUMERO DE COMMANDE ?");
		app.answers.put("NUMERO DE COMMANDE", "VALIDER;C42");
		assertEquals(GlobalStatus.SUCCESS, keyed(TransactionType.DEBIT, 2500, "T114", null).getGlobalStatus());
		// A null answer leaves that prompt unanswered, and the payment is refused.
		app.answers.put("NUMERO DE COMMANDE", null);
		assertEquals(GlobalStatus.REFUSED, keyed(TransactionType.DEBIT, 2500, "T115", null).getGlobalStatus());
	}
}
