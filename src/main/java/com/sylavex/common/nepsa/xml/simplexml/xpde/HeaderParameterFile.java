package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Attribute;

/**
 * Only tableName is required. Every other attribute may be absent and then stays null.
 */
public class HeaderParameterFile {
	@Attribute(required = true)
	public String tableName;

	/**
	 * The version is kept as an opaque string, and nothing here orders or compares versions.
	 */
	@Attribute(required = false)
	private String tableVersion;

	/**
	 * Stored as text. This class does no date parsing or format check.
	 */
	@Attribute(required = false)
	public String creationTimestamp;

	/**
	 * The algorithm name and the checksum are only stored. No checksum is computed or verified in
	 * this class.
	 */
	@Attribute(required = false)
	private String checksumAlgorithm;

	/**
	 * The public field and the public accessors expose the same value.
	 */
	@Attribute(required = false)
	public String checksum;

	/**
	 * Opaque status text with no allowed set of values enforced here.
	 */
	@Attribute(required = false)
	private String status;

	/**
	 * Returns the value of the '<em><b>Table Name</b></em>' attribute.
	 * 
	 * @return the value of the '<em>Table Name</em>' attribute.
	 * @see #setTableName(String)
	 */
	public final String getTableName() {
		return tableName;
	}

	/**
	 * Sets the value of the '{@link HeaderParameterFile#getTableName <em>Table
	 * Name</em>}' attribute.
	 * 
	 * @param tableName
	 *            the new value of the '<em>Table Name</em>' attribute.
	 * @see #getTableName()
	 */
	public final void setTableName(String tableName) {
		// Accepts any value, including null. No check is made here.
		this.tableName = tableName;
	}

	/**
	 * Returns the value of the '<em><b>Table Version</b></em>' attribute.
	 * 
	 * @return the value of the '<em>Table Version</em>' attribute.
	 * @see #setTableVersion(String)
	 */
	@SuppressWarnings("unused")
	private String getTableVersion() {
		return tableVersion;
	}

	/**
	 * Sets the value of the '{@link HeaderParameterFile#getTableVersion <em>
	 * Table Version</em>}' attribute.
	 * 
	 * @param tableVersion
	 *            the new value of the '<em>Table Version</em>' attribute.
	 * @see #getTableVersion()
	 */
	@SuppressWarnings("unused")
	private void setTableVersion(String tableVersion) {
		this.tableVersion = tableVersion;
	}

	/**
	 * Returns the value of the '<em><b>Creation Timestamp</b></em>' attribute.
	 * 
	 * @return the value of the '<em>Creation Timestamp</em>' attribute.
	 * @see #setCreationTimestamp(String)
	 */
	public final String getCreationTimestamp() {
		return creationTimestamp;
	}

	/**
	 * Sets the value of the '{@link HeaderParameterFile#getCreationTimestamp
	 * <em>Creation Timestamp</em>}' attribute.
	 * 
	 * @param creationTimestamp
	 *            the new value of the '<em>Creation Timestamp</em>' attribute.
	 * @see #getCreationTimestamp()
	 */
	public final void setCreationTimestamp(String creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	/**
	 * Returns the value of the '<em><b>Checksum Algorithm</b></em>' attribute.
	 * 
	 * @return the value of the '<em>Checksum Algorithm</em>' attribute.
	 * @see #setChecksumAlgorithm(String)
	 */
	@SuppressWarnings("unused")
	private String getChecksumAlgorithm() {
		return checksumAlgorithm;
	}

	/**
	 * Sets the value of the '{@link HeaderParameterFile#getChecksumAlgorithm
	 * <em>Checksum Algorithm</em>}' attribute.
	 * 
	 * @param checksumAlgorithm
	 *            the new value of the '<em>Checksum Algorithm</em>' attribute.
	 * @see #getChecksumAlgorithm()
	 */
	@SuppressWarnings("unused")
	private void setChecksumAlgorithm(String checksumAlgorithm) {
		this.checksumAlgorithm = checksumAlgorithm;
	}

	/**
	 * Returns the value of the '<em><b>Checksum</b></em>' attribute.
	 * 
	 * @return the value of the '<em>Checksum</em>' attribute.
	 * @see #setChecksum(String)
	 */
	public final String getChecksum() {
		return checksum;
	}

	/**
	 * Sets the value of the '{@link HeaderParameterFile#getChecksum <em>
	 * Checksum</em>}' attribute.
	 * 
	 * @param checksum
	 *            the new value of the '<em>Checksum</em>' attribute.
	 * @see #getChecksum()
	 */
	public final void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	/**
	 * Returns the value of the '<em><b>Status</b></em>' attribute.
	 * 
	 * @return the value of the '<em>Status</em>' attribute.
	 * @see #setStatus(String)
	 */
	@SuppressWarnings("unused")
	private String getStatus() {
		return status;
	}

	/**
	 * Sets the value of the '{@link HeaderParameterFile#getStatus <em>Status</em>}'
	 * attribute.
	 * 
	 * @param status
	 *            the new value of the '<em>Status</em>' attribute.
	 * @see #getStatus()
	 */
	@SuppressWarnings("unused")
	private void setStatus(String status) {
		this.status = status;
	}

}
