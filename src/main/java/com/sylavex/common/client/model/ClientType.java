/*
 * Two client kinds, MPOS and ALLPOS, recorded on a ConnectedTerminal.
 */
package com.sylavex.common.client.model;

public enum ClientType {
	MPOS, ALLPOS
}
