package com.sylavex.common.client.model;

import java.io.Serializable;

/**
 * A request the app hands to a client. The clients queue it and only print it; the back-office
 * requests also carry their addressing, which the defaults leave empty.
 */
public interface SylavexRequest extends Serializable {
	default String getUsername() {
		return null;
	}

	default String getPermanentToken() {
		return null;
	}

	default String[] getNepWebUrlList() {
		return null;
	}

	default void setNepWebUrlList(String[] nepWebUrlList) {
	}

	default LoadBalancingAlgorithm getLoadBalancingAlgorithm() {
		return null;
	}

	default void setLoadBalancingAlgorithm(LoadBalancingAlgorithm loadBalancingAlgorithm) {
	}

	default String getEndpoint() {
		return null;
	}

	default String getToken() {
		return null;
	}
}
