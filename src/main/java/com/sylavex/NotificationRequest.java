/*
 * Carries the data for one notification call: the endpoint, token, host list with its
 * load-balancing algorithm, a label, a description and the SMS or EMAIL channel. The endpoint and
 * token are exposed through the SylavexRequest interface.
 */
package com.sylavex;

import com.sylavex.common.client.model.LoadBalancingAlgorithm;
import com.sylavex.common.client.model.SylavexRequest;

public final class NotificationRequest implements SylavexRequest {

	/**
	 * Fields are public, so code can change them directly even though the setters are private.
	 */
	public String endpoint;
	public String token;
	public String[] hosts;
	public LoadBalancingAlgorithm algorithm;
	public String label;
	public String description;
	public NotificationChannel channel;

	/**
	 * Stores each argument as given without checks, so any of them may be null.
	 */
	private NotificationRequest(String endpoint, String token, String[] hosts,
			LoadBalancingAlgorithm algorithm,
			String label,
			String description,
			NotificationChannel channel) {
		this.endpoint = endpoint;
		this.token = token;
		// Keeps the caller's array reference rather than a copy.
		this.hosts = hosts;
		this.algorithm = algorithm;
		this.label = label;
		this.description = description;
		this.channel = channel;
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

	public final String getLabel() {
		return label;
	}

	@SuppressWarnings("unused")
	private void setLabel(String label) {
		this.label = label;
	}

	public final String getDescription() {
		return description;
	}

	@SuppressWarnings("unused")
	private void setDescription(String description) {
		this.description = description;
	}

	public final NotificationChannel getChannel() {
		return channel;
	}

	@SuppressWarnings("unused")
	private void setChannel(NotificationChannel channel) {
		this.channel = channel;
	}

	/**
	 * Returns the stored array itself, so changes made through it are seen by this request.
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
}
