/*
 * Holds one snapshot of a terminal's identity as six final fields that the constructor sets once.
 * The getters only read them back, and toString prints all six in declaration order, so the object
 * never changes after it is built.
 */
package com.sylavex.common.client.model;

/**
 * What a client knows of its terminal, sent to UICallback.getTerminalInformationEnded.
 */
public class TerminalInformation {

	private final String supplier;
	private final String model;
	private final String serialNumber;
	private final String clientVersion;
	private final String firmware;
	/**
	 * A plain int, so a terminal that reports nothing here reads as 0 rather than null, unlike the
	 * five string fields.
	 */
	private final int offlineTransactionCount;

	public TerminalInformation(String supplier, String model, String serialNumber, String clientVersion, String firmware, int offlineTransactionCount) {
		this.supplier = supplier;
		this.model = model;
		this.serialNumber = serialNumber;
		this.clientVersion = clientVersion;
		this.firmware = firmware;
		this.offlineTransactionCount = offlineTransactionCount;
	}

	public String getSupplier() {
		return supplier;
	}

	public String getModel() {
		return model;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public String getFirmware() {
		return firmware;
	}

	public int getOfflineTransactionCount() {
		return offlineTransactionCount;
	}

	@Override
	public String toString() {
		return "TerminalInformation [supplier=" + supplier + ", model=" + model + ", serialNumber=" + serialNumber
				+ ", clientVersion=" + clientVersion + ", firmware=" + firmware + ", offlineTransactionCount="
				+ offlineTransactionCount + "]";
	}
}
