/*
 * Base for the tests' app objects: each result callback shown here adds its argument to one queue.
 * The test thread can then take results in the order the client reported them, whatever thread
 * made the call. It is abstract, and subclasses add the answers to prompts.
 */
package com.sylavex;

import com.sylavex.common.client.callback.UIExtendedCallback;
import com.sylavex.common.client.model.GetDataResponse;
import com.sylavex.common.client.model.LoginResponse;
import com.sylavex.common.client.model.SylavexResponse;
import com.sylavex.common.client.model.TerminalInformation;
import com.sylavex.common.client.model.TransactionResponse;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The tests' app: every result callback is recorded, in order, for the test to take. */
public abstract class RecordingApp implements UIExtendedCallback {
	/**
	 * An unbounded LinkedBlockingQueue, so add never blocks the calling client thread; a result a
	 * test does not take stays queued for the next take.
	 */
	protected final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();

	public void loginEnded(LoginResponse response) {
		results.add(response);
	}

	public void transactionEnded(TransactionResponse response) {
		results.add(response);
	}

	public void getTerminalInformationEnded(TerminalInformation information) {
		results.add(information);
	}

	public void fetchLocalTransactionListEnded(int transactionCount) {
		results.add(transactionCount);
	}

	public void getTransactionListEnded(GetDataResponse response) {
		results.add(response);
	}

	public void getTransactionEnded(GetDataResponse response) {
		results.add(response);
	}

	public void getReconciliationListEnded(GetDataResponse response) {
		results.add(response);
	}

	public void getReconciliationEnded(GetDataResponse response) {
		results.add(response);
	}

	public void sendNotificationEnded(SylavexResponse response) {
		results.add(response);
	}
}
