package com.sylavex.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sylavex.common.client.model.GlobalStatus;
import com.sylavex.common.client.model.TransactionRequest;
import com.sylavex.common.client.model.TransactionResponse;
import com.sylavex.common.client.model.TransactionType;
import com.sylavex.stubs.reader.StandInReader;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Chip card payment, the reader's events and the server's four steps. */
@RunWith(RobolectricTestRunner.class)
public class MPosChipPaymentTest extends MPosApp {

	@Test(timeout = 120000)
	public void chipDebitIsApproved() throws Exception {
		login();
		reader.card(StandInReader.Card.chip("4970100000000154", "2912"));
		// 2500 cents; the ticket shows 25.00 EUR.
		client.startTransaction(new TransactionRequest(TransactionType.DEBIT, 2500, null, false, "C100"));
		TransactionResponse response = next(TransactionResponse.class);
		assertEquals(response.getExtendedResultList() + " " + prompts, GlobalStatus.SUCCESS, response.getGlobalStatus());
		assertTrue(response.getCustomerTicket(), response.getCustomerTicket().contains("MONTANT 25.00 EUR"));
		assertTrue(prompts.toString(), prompts.contains("MESSAGE:PAIEMENT ACCEPTE"));
		// The reader's events 49 A0 (card asked for) and A1 (chip inserted) reach the app as prompts.
		assertTrue(prompts.toString(), prompts.containsAll(Arrays.asList("MESSAGE:INSEREZ CARTE", "MESSAGE:PATIENTEZ")));
	}

	@Test(timeout = 120000)
	public void paymentBeforeLoginEndsInErrorAndTheClientStillServes() throws Exception {
		// Without a login the debit ends in ERROR. The login that follows shows the client is
		// still taking requests.
		client.startTransaction(new TransactionRequest(TransactionType.DEBIT, 2500, null, false, "C104"));
		assertEquals(GlobalStatus.ERROR, next(TransactionResponse.class).getGlobalStatus());
		login();
	}

	@Test(timeout = 120000)
	public void chipDebitAboveTheCeilingIsRefusedAndTheReaderIsTold() throws Exception {
		login();
		reader.card(StandInReader.Card.chip("4970100000000154", "2912"));
		// 150001 cents is one cent above 150000, the figure in the merchant record MPosApp seeds.
		client.startTransaction(new TransactionRequest(TransactionType.DEBIT, 150001, null, false, "C101"));
		TransactionResponse response = next(TransactionResponse.class);
		// Only checks that the status is not SUCCESS; the exact status is left open.
		assertNotEquals(GlobalStatus.SUCCESS, response.getGlobalStatus());
		// The open step's refusal goes back to the reader (outcome 3), which ends the transaction (48).
		assertTrue(reader.hostFrames().toString(), reader.hostFrames().stream().anyMatch(f -> f.matches("42.3.*")));
	}
}
