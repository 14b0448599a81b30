package com.sylavex;

import com.sylavex.allpos.controller.AllPosClient;

import java.util.ArrayList;

/**
 * The extended result list sent when the connection to the terminal failed: [105].
 */
public final class ConnectionErrorList extends ArrayList<Integer> {
	public ConnectionErrorList(AllPosClient client) {
		add(105);
	}
}
