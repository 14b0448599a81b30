package com.sylavex;

import com.sylavex.common.client.model.SylavexRequest;

/**
 * Asks a client to log off its terminal. It carries nothing: the client queues it and its worker thread sees its type.
 */
public final class LogoutRequest implements SylavexRequest {
}
