package com.sylavex;

import com.sylavex.common.client.model.SylavexRequest;

/**
 * Asks a client for its terminal's information. It carries nothing: the client queues it and its worker thread sees its type.
 */
public final class TerminalInfoRequest implements SylavexRequest {
}
