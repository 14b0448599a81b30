/*
 * Describes one terminal link: how it is connected, which client kind it is, a label and an
 * optional IP, all set only through the constructors since there are no setters. Two renderings
 * are offered: a one-line bracketed form from toHumanReadableString, and a multi-line form from
 * toString that LoginRequest embeds in its own dump.
 */
package com.sylavex.common.client.model;

/**
 * This class represents a connected terminal.
 */
public class ConnectedTerminal {
	
	private Connectivity connectivity;
	private ClientType clientType;
	private String label;
	private String ip;
	
	/**
	 * Leaves ip null; toHumanReadableString then prints it as the text null.
	 */
	public ConnectedTerminal(Connectivity connectivity, ClientType clientType, String label) {
		super();
		this.connectivity = connectivity;
		this.clientType = clientType;
		this.label = label;
	}
	
	public ConnectedTerminal(Connectivity connectivity, ClientType clientType, String label, String ip) {
		super();
		this.connectivity = connectivity;
		this.clientType = clientType;
		this.label = label;
		this.ip = ip;
	}

	/**
	 * Joins all four fields with ';' inside brackets and writes null fields as null, e.g.
	 * [BT;MPOS;till 1;null] for a terminal built without an IP.
	 */
	public String toHumanReadableString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Connected terminal: ");
		sb.append('[');
		sb.append(connectivity);
		sb.append(';');
		sb.append(clientType);
		sb.append(';');
		sb.append(label);
		sb.append(';');
		sb.append(ip);
		sb.append(']');
		
		return sb.toString();
	}

	public Connectivity getConnectivity() {
		return connectivity;
	}

	public ClientType getClientType() {
		return clientType;
	}

	public String getLabel() {
		return label;
	}

	public String getIp() {
		return ip;
	}

	/**
	 * Writes one tab-indented, newline-terminated line per non-null field and skips null ones, so
	 * a terminal with no fields set yields an empty string.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (connectivity != null) {
			sb.append("\tconnectivity:"); sb.append(connectivity); sb.append('\n');
		}
		if (clientType != null) {
			sb.append("\tclientType:"); sb.append(clientType); sb.append('\n');
		}
		if (label != null) {
			sb.append("\tlabel:"); sb.append(label); sb.append('\n');
		}
		if (ip != null) {
			sb.append("\tip:"); sb.append(ip); sb.append('\n');
		}
		return sb.toString();
	}			
	
	
}
