package com.sylavex;

import com.sylavex.allpos.controller.AllPosClient;

/**
 * The end of a UI request run on the terminal; only its arrival matters to the client.
 */
public final class UIResponse {
	public final String status;

	public UIResponse(AllPosClient client, String status) {
		this.status = status;
	}
}
