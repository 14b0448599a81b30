/*
 * Link kinds a ConnectedTerminal can report: BT, USB or IP.
 */
package com.sylavex.common.client.model;

public enum Connectivity {	
	BT, USB, IP
}
