package com.sylavex;

import com.sylavex.allpos.controller.AllPosClient;

import java.util.ArrayList;

/**
 * The extended result list sent when the terminal's answer did not come in time: [104].
 */
public final class ResponseErrorList extends ArrayList<Integer> {
	public ResponseErrorList(AllPosClient client) {
		add(104);
	}
}
