/*
 * Each test logs the base class's reader in, often runs a chip debit first, then calls one
 * back-office method and checks the response the app records. Data requests carry the login token,
 * kept in the token field, and the back-office URL from MPosApp. Responses come back through next
 * in the order the client posts them. The figures checked add the new payments to the records
 * MPosApp seeds for merchant M003.
 */
package com.sylavex.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sylavex.common.client.model.GetDataRequest;
import com.sylavex.common.client.model.GetDataResponse;
import com.sylavex.common.client.model.GlobalStatus;
import com.sylavex.common.client.model.LoadBalancingAlgorithm;
import com.sylavex.common.client.model.NotificationMode;
import com.sylavex.common.client.model.NotificationRequest;
import com.sylavex.common.client.model.Reconciliation;
import com.sylavex.common.client.model.RequestFilter;
import com.sylavex.common.client.model.SylavexResponse;
import com.sylavex.common.client.model.TimePeriod;
import com.sylavex.common.client.model.Transaction;
import com.sylavex.common.client.model.TransactionRequest;
import com.sylavex.common.client.model.TransactionResponse;
import com.sylavex.common.client.model.TransactionType;
import com.sylavex.common.client.model.ViewName;
import com.sylavex.stubs.reader.StandInReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MPosClient's back-office calls after a reader login. */
@RunWith(RobolectricTestRunner.class)
public class MPosBackOfficeTest extends MPosApp {

	/**
	 * Set from the login in each test that builds data requests; null until then.
	 */
	private String token;

	/**
	 * Builds a data request for user dave with the current token. The id and the filter are null
	 * where a call does not use them.
	 */
	private GetDataRequest view(ViewName view, String id, RequestFilter filter) {
		return new GetDataRequest("dave", token, new String[] { url }, LoadBalancingAlgorithm.FIRST_ALIVE, view, id, filter);
	}

	/**
	 * Starts the transaction and blocks until its TransactionResponse arrives, for up to 60 s.
	 */
	private TransactionResponse run(TransactionType type, long amount, String id) throws Exception {
		client.startTransaction(new TransactionRequest(type, amount, null, false, id));
		return next(TransactionResponse.class);
	}

	private TransactionResponse chipDebit(long amount, String id) throws Exception {
		// The card has to be in the reader before the transaction starts.
		reader.card(StandInReader.Card.chip("4970100000000154", "2912"));
		TransactionResponse response = run(TransactionType.DEBIT, amount, id);
		assertEquals(GlobalStatus.SUCCESS, response.getGlobalStatus());
		return response;
	}

	@Test(timeout = 120000)
	public void transactionListAndOneTransactionShowTheChipPayment() throws Exception {
		token = login().getToken();
		chipDebit(3300, "C300");
		// The filter spans TimePeriod.DAY, and the chip debit just made must come first in the
		// list.
		client.getTransactionList(view(ViewName.Transaction_View, null, new RequestFilter(1, TimePeriod.DAY, 1, 10)));
		GetDataResponse page = next(GetDataResponse.class);
		assertEquals(GlobalStatus.SUCCESS, page.getGlobalStatus());
		Transaction listed = page.getTransactionList().get(0);
		assertEquals("C300", listed.getIdentifier());

		// A single transaction is named by its identifier, an underscore and the date-time the
		// list gave, such as C300_ followed by that value.
		client.getTransaction(view(ViewName.Transaction_View, "C300_" + listed.getDateTime(), null));
		Transaction one = next(GetDataResponse.class).getTransactionList().get(0);
		assertEquals(3300, one.getAmountInCents());
		// 3300 cents prints as 33.00 EUR.
		assertTrue(one.getCustomerTicket(), one.getCustomerTicket().contains("MONTANT 33.00 EUR"));
	}

	@Test(timeout = 120000)
	public void reconciliationListAndOneReconciliationSumTheSession() throws Exception {
		token = login().getToken();
		chipDebit(3300, "C301");
		client.getReconciliationList(view(ViewName.Reconciliation_View, null, new RequestFilter(1, TimePeriod.MONTH, 1, 10)));
		Reconciliation session = next(GetDataResponse.class).getReconciliationList().get(0);
		// The session id joins 1 and the terminal serial 200020000077.
		assertEquals("1-200020000077", session.getIdentifier());
		// There are two debits: C000 for 1200, seeded by MPosApp, and this one for 3300. The
		// report line DEBIT 2 4500 holds their count and their sum, 1200 + 3300 = 4500.
		assertEquals("2", session.getDebitCount());

		client.getReconciliation(view(ViewName.Reconciliation_View, session.getIdentifier(), null));
		String report = next(GetDataResponse.class).getReconciliationList().get(0).getReport();
		assertTrue(report, report.contains("DEBIT 2 4500\n"));
	}

	@Test(timeout = 120000)
	public void notificationIsSent() throws Exception {
		token = login().getToken();
		// Asks the back office to mail the reconciliation named after the semicolon to the given
		// address.
		client.sendNotification(new NotificationRequest("dave", token, new String[] { url }, LoadBalancingAlgorithm.FIRST_ALIVE,
				"eve@example.invalid", "reconciliation;1-200020000077", NotificationMode.EMAIL));
		assertEquals(GlobalStatus.SUCCESS, next(SylavexResponse.class).getGlobalStatus());
		assertTrue(backOffice.outbox().toString(), backOffice.outbox().get(0).startsWith("mail;eve@example.invalid;"));
	}

	@Test(timeout = 120000)
	public void closingSettlesTheReservation() throws Exception {
		login();
		// Answers the KEYS_ENTRY dialog with the seeded reservation R7001, which holds 15000. The
		// closure takes 9000 of it, printed as 90.00 EUR.
		answers.add("VALIDER;R7001");
		TransactionResponse response = run(TransactionType.CLOSURE, 9000, null);
		assertEquals(response.getExtendedResultList() + " " + prompts, GlobalStatus.SUCCESS, response.getGlobalStatus());
		assertTrue(response.getCustomerTicket(), response.getCustomerTicket().contains("MONTANT 90.00 EUR"));
	}

	@Test(timeout = 120000)
	public void duplicateAndLastTransactionGiveTheChipPaymentAgain() throws Exception {
		login();
		chipDebit(4100, "C301");
		// DUPLICATE, with an amount of 0, gives back the ticket of the 4100 debit just made.
		TransactionResponse response = run(TransactionType.DUPLICATE, 0, null);
		assertEquals(response.getExtendedResultList() + " " + prompts, GlobalStatus.SUCCESS, response.getGlobalStatus());
		assertTrue(response.getCustomerTicket(), response.getCustomerTicket().contains("MONTANT 41.00 EUR"));
		// LAST_TRANSACTION returns that debit's id and amount again.
		response = run(TransactionType.LAST_TRANSACTION, 0, null);
		assertEquals(GlobalStatus.SUCCESS, response.getGlobalStatus());
		assertEquals("C301", response.getMerchantTransactionId());
		assertEquals(4100, response.getAmount());
	}
}
