/*
 * Runs closing, duplicate and report transactions after login(). Answers are queued in answers in
 * the order the client asks. login() queues "Gare" for the first store menu, and each further
 * transaction queues its own menu answer before it runs. prompt() then inspects the dialogs
 * recorded during the test.
 */
package com.sylavex.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.GlobalStatus;
import com.sylavex.common.client.model.TransactionRequest;
import com.sylavex.common.client.model.TransactionResponse;
import com.sylavex.common.client.model.TransactionType;
import com.sylavex.standalone.controller.StandAloneClient;

import java.util.Arrays;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Closing of a reservation, duplicate and reports, each after the store menu. */
@RunWith(RobolectricTestRunner.class)
public class StandAloneTransactionTest extends StandAloneApp {

	/**
	 * Starts the transaction and waits up to 20 s for its TransactionResponse.
	 */
	private TransactionResponse run(TransactionType type, long amount) throws Exception {
		client.startTransaction(new TransactionRequest(type, amount, null, false, null));
		return next(TransactionResponse.class);
	}

	/**
	 * Returns the first dialog of that type in the order shown, or null if none was shown.
	 */
	private UIRequest prompt(ActionType type) {
		for (UIRequest request : prompts) {
			if (request.getActionType() == type) {
				return request;
			}
		}
		return null;
	}

	@Test
	public void closingSettlesTheReservationKeyedAfterTheStoreMenu() throws Exception {
		login();
		// Queued after "Gare", this answers the KEYS_ENTRY dialog that keys reservation R5001.
		answers.add("VALIDER;R5001");

		// 9000 cents closes the reservation: the server accepts any amount up to the reserved one
		// and shows 90.00 EUR.
		TransactionResponse response = run(TransactionType.CLOSURE, 9000);
		assertEquals(GlobalStatus.SUCCESS, response.getGlobalStatus());
		assertEquals(9000, response.getAmount());
		assertTrue(response.getCustomerTicket(), response.getCustomerTicket().contains("MONTANT 90.00 EUR"));
		assertEquals(Arrays.asList("Centre Ville", "Gare"), Arrays.asList(prompt(ActionType.MENU).getLabelList()));

		// The server marks a settled reservation closed, so a second closing of R5001 is refused.
		answers.add("Gare");
		answers.add("VALIDER;R5001");
		assertEquals(GlobalStatus.REFUSED, run(TransactionType.CLOSURE, 9000).getGlobalStatus());
	}

	@Test
	public void cancelledStoreMenuEndsWithCode31() throws Exception {
		login();
		// Clearing drops "Gare", so the menu gets a null answer, which ends the payment with code
		// 31.
		answers.clear();

		TransactionResponse response = run(TransactionType.DUPLICATE, 0);
		assertEquals(GlobalStatus.ERROR, response.getGlobalStatus());
		assertEquals(Arrays.asList(31), response.getExtendedResultList());
	}

	@Test
	public void duplicateGivesTheLastTransactionOfTheUser() throws Exception {
		login();

		// The server picks the user's transaction with the latest system time, here one of 8000
		// cents.
		TransactionResponse response = run(TransactionType.DUPLICATE, 0);
		assertEquals(GlobalStatus.SUCCESS, response.getGlobalStatus());
		assertEquals(8000, response.getAmount());
		assertTrue(response.getCustomerTicket(), response.getCustomerTicket().startsWith("TICKET CLIENT\n"));
	}

	@Test
	public void restartedClientRunsFromTheStoredLogin() throws Exception {
		login();
		// answers still holds "Gare" from login(), because no transaction has used it yet.
		client.interrupt();
		client = new StandAloneClient(this, Logger.getLogger("app"), false, RuntimeEnvironment.getApplication());
		client.start();

		// Without a user the last transaction asked for is this terminal's, and it has none yet.
		assertEquals(GlobalStatus.REFUSED, run(TransactionType.DUPLICATE, 0).getGlobalStatus());
		// The restarted client still shows the store menu.
		assertEquals(Arrays.asList("Centre Ville", "Gare"), Arrays.asList(prompt(ActionType.MENU).getLabelList()));
	}

	@Test
	public void reportsAreSummedFromTheRecordedTransactions() throws Exception {
		login();

		TransactionResponse summary = run(TransactionType.SUMMARY_REPORT, 0);
		assertEquals(GlobalStatus.SUCCESS, summary.getGlobalStatus());
		// This is the first run, so it uses the "Gare" from login(). The report totals session 7
		// on DEV0001 from the recorded transactions: one debit of 1250.
		assertTrue(summary.getCustomerTicket(), summary.getCustomerTicket().contains("SESSION 7 DEV0001\nDEBIT 1 1250\n"));

		answers.add("Gare");
		TransactionResponse hardware = run(TransactionType.HARDWARE_REPORT, 0);
		// The server lists each terminal of the merchant with its model and ACTIF or INACTIF.
		assertTrue(hardware.getCustomerTicket(), hardware.getCustomerTicket().contains("DEV0002 SPm20 INACTIF"));
	}
}
