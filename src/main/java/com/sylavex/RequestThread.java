/*
 * Runs one postSoap call on its own thread and stores either the returned bytes or the thrown
 * exception for another thread to collect.
 */
package com.sylavex;

final class RequestThread extends Thread {
	private final NepWebClient connector;
	private final byte[] payload;
	private final boolean secure;
	private final int timeout;
	volatile Exception error;
	byte[] response;
	volatile boolean finished;
	private InactivityMonitor listener;
	
	{
		this.error = null;
		this.response = null;
		this.finished = false;
	}
	
	public RequestThread(final InactivityMonitor listener, final NepWebClient connector, final byte[] payload, final boolean secure, final int timeout) {
		this.connector = connector;
		this.payload = payload;
		this.secure = secure;
		this.timeout = timeout;
	}
	
	@Override
	public final void run() {
		try {
			this.response = this.connector.postSoap(this.payload, this.secure, this.timeout);
		}
		catch (Exception error) {
			this.error = error;
		}
		// Written after response or error; because finished is volatile, a thread that reads it as
		// true also sees those earlier writes.
		this.finished = true;
	}
}
