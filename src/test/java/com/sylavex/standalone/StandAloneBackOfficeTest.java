/*
 * Tests StandAloneClient's back-office views and notifications against the BackOfficeServer that
 * StandAloneApp starts fresh before each test. Each call's result comes back through the app
 * callback, and next() reads it. Most tests log in first with login() and keep the session token
 * in token, because view() and notify() put it into every request. Expected identifiers, amounts
 * and sessions come from the server's default data. A change there, or in a filter, changes the
 * asserted strings.
 */
package com.sylavex.standalone;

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
import com.sylavex.common.client.model.ViewName;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Transactions, reconciliations and notifications through StandAloneClient's back-office calls. */
@RunWith(RobolectricTestRunner.class)
public class StandAloneBackOfficeTest extends StandAloneApp {

	/**
	 * Read by view() and notify() at call time, so it must be set before either is used. A test
	 * that skips login sets it by hand.
	 */
	private String token;

	/**
	 * A null id asks for a list and a null filter asks for one item. The server URL from
	 * StandAloneApp is the only address, tried with FIRST_ALIVE.
	 */
	private GetDataRequest view(ViewName view, String id, RequestFilter filter) {
		return new GetDataRequest("alice", token, new String[] { url }, LoadBalancingAlgorithm.FIRST_ALIVE, view, id, filter);
	}

	/**
	 * next() fails after 20 s without a callback. It also throws ClassCastException if the next
	 * callback is not a SylavexResponse.
	 */
	private SylavexResponse notify(String contact, String content, NotificationMode mode) throws Exception {
		client.sendNotification(new NotificationRequest("alice", token, new String[] { url },
				LoadBalancingAlgorithm.FIRST_ALIVE, contact, content, mode));
		return next(SylavexResponse.class);
	}

	/**
	 * Joins the identifiers with single spaces and trims the last one. For example, 1002, 1001 and
	 * R5001 give "1002 1001 R5001", and an empty list gives "".
	 */
	private static String ids(List<Transaction> transactions) {
		StringBuilder s = new StringBuilder();
		for (Transaction t : transactions) {
			s.append(t.getIdentifier()).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	public void transactionListIsPagedNewestFirstAndOneTransactionComesWithItsTickets() throws Exception {
		token = login().getToken();

		// The assertion pins both the order and the bounds of the page the server returns for this
		// filter.
		client.getTransactionList(view(ViewName.Transaction_View, null, new RequestFilter(1, TimePeriod.DAY, 2, 3)));
		GetDataResponse page = next(GetDataResponse.class);
		assertEquals(GlobalStatus.SUCCESS, page.getGlobalStatus());
		assertEquals("1002 1001 R5001", ids(page.getTransactionList()));
		// a filter from a plain date, with no time part, lists the days since that date
		client.getTransactionList(view(ViewName.Transaction_View, null, new RequestFilter("2000-01-01", 1, 3)));
		assertEquals("1005 1004 1003", ids(next(GetDataResponse.class).getTransactionList()));

		// Index 1 is transaction 1001 from the first page. Its listed date time builds the
		// "1001_<time>" id that the single-transaction call needs.
		Transaction listed = page.getTransactionList().get(1);
		client.getTransaction(view(ViewName.Transaction_View, "1001_" + listed.getDateTime(), null));
		GetDataResponse one = next(GetDataResponse.class);
		assertEquals(GlobalStatus.SUCCESS, one.getGlobalStatus());
		Transaction transaction = one.getTransactionList().get(0);
		// In BackOfficeServer the formatted amount is the cents scaled by the currency's fraction
		// digits (2 when none is listed), so 1250 shows as "MONTANT 12.50 EUR".
		assertEquals(1250, transaction.getAmountInCents());
		// Each ticket is a header line followed by the same body lines. Passing the ticket as the
		// message prints it when the assertion fails.
		assertTrue(transaction.getCustomerTicket(), transaction.getCustomerTicket().startsWith("TICKET CLIENT\n"));
		assertTrue(transaction.getCustomerTicket().contains("MONTANT 12.50 EUR"));
		assertTrue(transaction.getHandwrittenTicket().startsWith("TICKET MANUSCRIT\n"));
	}

	@Test
	public void reconciliationListSumsEachSessionAndOneReconciliationComesWithItsReport() throws Exception {
		token = login().getToken();

		client.getReconciliationList(view(ViewName.Reconciliation_View, null, new RequestFilter(1, TimePeriod.MONTH, 1, 10)));
		GetDataResponse list = next(GetDataResponse.class);
		assertEquals(GlobalStatus.SUCCESS, list.getGlobalStatus());
		// The id joins session number and terminal as "<session>-<terminal>". Counts are strings,
		// and the server counts only ACCEPTED transactions.
		Reconciliation session = list.getReconciliationList().get(0);
		assertEquals(3, list.getReconciliationList().size());
		assertEquals("7-DEV0001", session.getIdentifier());
		assertEquals("1", session.getDebitCount());
		assertEquals("1", session.getRefundCount());

		// Unlike a transaction, a reconciliation is fetched by its listed identifier as is, with
		// no time part.
		client.getReconciliation(view(ViewName.Reconciliation_View, "7-DEV0001", null));
		GetDataResponse one = next(GetDataResponse.class);
		assertEquals(GlobalStatus.SUCCESS, one.getGlobalStatus());
		// The report gives one line per type: count, then total in cents. One debit of 1250
		// matches the counts above.
		assertTrue(one.getReconciliationList().get(0).getReport(),
				one.getReconciliationList().get(0).getReport().contains("SESSION 7 DEV0001\nDEBIT 1 1250\n"));
	}

	@Test
	public void notificationsReachTheOutboxByMailAndSms() throws Exception {
		token = login().getToken();

		// The mail text starts with RECONCILIATIONREPORT, the server's report title. Session 8 has
		// no accepted debit, hence "DEBIT 0 0".
		assertEquals(GlobalStatus.SUCCESS, notify("eve@example.invalid", "reconciliation;8-DEV0001", NotificationMode.EMAIL).getGlobalStatus());
		// Sent by SMS because only a phone number is given. The SMS carries the customer ticket of
		// transaction 0, 8000 cents shown as 80.00 EUR.
		assertEquals(GlobalStatus.SUCCESS, notify("+33600000000", "transaction;0", NotificationMode.SMS).getGlobalStatus());

		// outbox() returns a copy, oldest first. Exactly two entries means nothing else in the
		// test sent mail or SMS.
		List<String> outbox = backOffice.outbox();
		assertEquals(2, outbox.size());
		assertTrue(outbox.get(0), outbox.get(0).startsWith("mail;eve@example.invalid;RECONCILIATIONREPORT\n"));
		assertTrue(outbox.get(0).contains("SESSION 8 DEV0001\nDEBIT 0 0\n"));
		assertTrue(outbox.get(1), outbox.get(1).startsWith("sms;+33600000000;TICKET CLIENT\n"));
		assertTrue(outbox.get(1).contains("MONTANT 80.00 EUR"));
	}

	@Test
	public void viewWithoutServerUrlAndNoLoginEndsInError108() throws Exception {
		// No login happened and the server list is empty, so the request cannot reach any server.
		// The test pins ERROR with the single code 108.
		token = "none";
		client.getTransactionList(new GetDataRequest("alice", token, new String[0], LoadBalancingAlgorithm.FIRST_ALIVE,
				ViewName.Transaction_View, null, new RequestFilter(1, TimePeriod.DAY, 1, 10)));

		GetDataResponse response = next(GetDataResponse.class);
		assertEquals(GlobalStatus.ERROR, response.getGlobalStatus());
		assertEquals(Arrays.asList(108), response.getExtendedResultList());
	}

	@Test
	public void unknownTransactionIdGivesNoTransaction() throws Exception {
		token = login().getToken();

		// The id is well formed but its number is unknown, so the server's filters keep no row and
		// the list comes back empty.
		client.getTransaction(view(ViewName.Transaction_View, "4242_2026-01-01T00:00:00", null));
		GetDataResponse response = next(GetDataResponse.class);
		assertTrue(response.getTransactionList().isEmpty());

		// an identifier without its "_<time>" part filters on no value: the server can't serve it
		client.getTransaction(view(ViewName.Transaction_View, "4242", null));
		assertEquals(GlobalStatus.ERROR, next(GetDataResponse.class).getGlobalStatus());
	}
}
