package com.sylavex;

import com.sylavex.common.client.model.SylavexResponse;

import java.util.List;

/**
 * The result of an AllPos logoff, with the count of transactions the terminal still holds
 * offline (-1 when unknown).
 */
public final class LogoutResponse extends SylavexResponse {
	public final int transactionCount;

	public LogoutResponse(String globalStatus, List<Integer> extendedResultList, int transactionCount) {
		super(globalStatus, extendedResultList);
		this.transactionCount = transactionCount;
	}
}
