/*
 * Carries the data for one terminal call: endpoint, token, host list with its load-balancing
 * algorithm, a timeout, a label and the TerminalTrsInfo session. The endpoint and token are
 * exposed through the SylavexRequest interface.
 */
package com.sylavex;

import com.sylavex.common.client.model.LoadBalancingAlgorithm;
import com.sylavex.common.client.model.SylavexRequest;

public final class PosRequest implements SylavexRequest {
	/**
	 * Fields are public and can be changed directly, apart from through the private setters.
	 */
	public String endpoint;
	public String token;
	public String[] hosts;
	public LoadBalancingAlgorithm algorithm;
	public int timeout;
	public String label;
	public TerminalTrsInfo session;

	/**
	 * Stores each argument as given with no checks, keeping the hosts array and session by
	 * reference, so nulls pass through.
	 */
	private PosRequest(String endpoint, String token, String[] hosts, LoadBalancingAlgorithm algorithm,
			int timeout, String label, TerminalTrsInfo session) {
		this.endpoint = endpoint;
		this.token = token;
		this.hosts = hosts;
		this.algorithm = algorithm;
		this.timeout = timeout;
		this.label = label;
		this.session = session;
	}

	@Override
	public final String getEndpoint() {
		return endpoint;
	}

	@SuppressWarnings("unused")
	private void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	@Override
	public final String getToken() {
		return token;
	}

	@SuppressWarnings("unused")
	private void setToken(String token) {
		this.token = token;
	}

	/**
	 * Returns the stored array itself, so changes made through it affect this request.
	 */
	public final String[] getHosts() {
		return hosts;
	}

	@SuppressWarnings("unused")
	private void setHosts(String[] hosts) {
		this.hosts = hosts;
	}

	public final LoadBalancingAlgorithm getAlgorithm() {
		return algorithm;
	}

	@SuppressWarnings("unused")
	private void setAlgorithm(LoadBalancingAlgorithm algorithm) {
		this.algorithm = algorithm;
	}

	public final String getLabel() {
		return label;
	}

	@SuppressWarnings("unused")
	private void setLabel(String label) {
		this.label = label;
	}

	public final TerminalTrsInfo getSession() {
		return session;
	}

	@SuppressWarnings("unused")
	private void setSession(TerminalTrsInfo session) {
		this.session = session;
	}

	public final int getTimeout() {
		return timeout;
	}

	@SuppressWarnings("unused")
	private void setTimeout(int timeout) {
		this.timeout = timeout;
	}

}
