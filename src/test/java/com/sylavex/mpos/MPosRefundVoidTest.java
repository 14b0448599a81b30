package com.sylavex.mpos;

import static org.junit.Assert.assertEquals;

import com.sylavex.common.client.model.GlobalStatus;
import com.sylavex.common.client.model.TransactionRequest;
import com.sylavex.common.client.model.TransactionResponse;
import com.sylavex.common.client.model.TransactionType;
import com.sylavex.stubs.reader.StandInReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Refund and void of a chip card payment. */
@RunWith(RobolectricTestRunner.class)
public class MPosRefundVoidTest extends MPosApp {

	private TransactionResponse pay(TransactionType type, long amount, String id, String ref) throws Exception {
		TransactionRequest request = new TransactionRequest(type, amount, null, false, id);
		// Null for debits and refunds; a void names the debit it cancels.
		request.setRefMerchantTransactionId(ref);
		client.startTransaction(request);
		return next(TransactionResponse.class);
	}

	@Test(timeout = 120000)
	public void chipRefundIsAccepted() throws Exception {
		login();
		reader.card(StandInReader.Card.chip("4970100000000154", "2912"));
		// A CREDIT of 700 cents is the refund and needs no reference.
		TransactionResponse response = pay(TransactionType.CREDIT, 700, "C200", null);
		assertEquals(response.getExtendedResultList() + " " + prompts, GlobalStatus.SUCCESS, response.getGlobalStatus());
	}

	@Test(timeout = 120000)
	public void chipDebitIsVoided() throws Exception {
		login();
		reader.card(StandInReader.Card.chip("4970100000000154", "2912"));
		assertEquals(GlobalStatus.SUCCESS, pay(TransactionType.DEBIT, 1800, "C201", null).getGlobalStatus());
		// The void gets its own id, C202, refers to C201 and repeats its 1800 cents.
		TransactionResponse response = pay(TransactionType.VOID, 1800, "C202", "C201");
		assertEquals(response.getExtendedResultList() + " " + prompts, GlobalStatus.SUCCESS, response.getGlobalStatus());
	}
}
