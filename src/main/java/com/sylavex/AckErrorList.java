package com.sylavex;

import com.sylavex.allpos.controller.AllPosClient;

import java.util.ArrayList;

/**
 * The extended result list sent when the terminal did not acknowledge a message: [106].
 */
public final class AckErrorList extends ArrayList<Integer> {
	public AckErrorList(AllPosClient client) {
		add(106);
	}
}
