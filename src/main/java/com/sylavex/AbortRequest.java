package com.sylavex;

import com.sylavex.common.client.model.SylavexRequest;

/**
 * Asks a client to abort the operation running on its terminal. It carries nothing: the client queues it and its worker thread sees its type.
 */
public final class AbortRequest implements SylavexRequest {
}
