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

/** Swiped card payment (reader frames 53 and 52). */
@RunWith(RobolectricTestRunner.class)
public class MPosSwipeTest extends MPosApp {

	@Test(timeout = 120000)
	public void swipedDebitIsApproved() throws Exception {
		login();
		reader.card(StandInReader.Card.swipe("4970100000000154", "2912"));
		client.startTransaction(new TransactionRequest(TransactionType.DEBIT, 1500, null, false, "S100"));
		TransactionResponse response = next(TransactionResponse.class);
		// On failure the message adds the frames the reader got from the host to the result list
		// and the prompts.
		assertEquals(response.getExtendedResultList() + " " + prompts + " " + reader.hostFrames(), GlobalStatus.SUCCESS, response.getGlobalStatus());
	}
}
