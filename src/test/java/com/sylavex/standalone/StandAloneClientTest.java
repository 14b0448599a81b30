/*
 * Checks StandAloneClient calls answered without a server, and an abort raised while the store
 * menu is shown during a payment.
 */
package com.sylavex.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.TerminalInformation;
import com.sylavex.common.client.model.TransactionRequest;
import com.sylavex.common.client.model.TransactionResponse;
import com.sylavex.common.client.model.TransactionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Terminal information, version, local list, logoff, UI request and abort as StandAloneClient defines them. */
@RunWith(RobolectricTestRunner.class)
public class StandAloneClientTest extends StandAloneApp {

	@Test
	public void terminalInformationAndTheCallsWithoutServer() throws Exception {
		assertEquals("2.0.7-a-REV20443", client.getVersion());
		// The client answers "" here, although the app's postUIRequest would return "VALIDER" for
		// a MESSAGE dialog.
		assertEquals("", client.startUIRequest(new UIRequest(ActionType.MESSAGE, "x")));
		client.fetchLocalTransactionList();
		client.logoff();
		client.getTerminalInformation();

		// The isEmpty check below shows fetchLocalTransactionList and logoff record no result, so
		// this is the only callback.
		TerminalInformation information = next(TerminalInformation.class);
		assertEquals("Non disponible", information.getSerialNumber());
		assertEquals(0, information.getOfflineTransactionCount());
		assertTrue(results.isEmpty());
	}

	@Test
	public void abortDuringTheStoreMenuEndsThePaymentWithCode30() throws Exception {
		login();
		// postUIRequest now calls client.abort() when the MENU dialog arrives. The answer "Gare"
		// queued by login() is still returned after the abort.
		abortOnMenu = true;

		client.startTransaction(new TransactionRequest(TransactionType.DEBIT, 1000, null, false, null));
		TransactionResponse response = next(TransactionResponse.class);
		assertTrue(response.getExtendedResultList().toString(), response.getExtendedResultList().contains(30));
	}
}
