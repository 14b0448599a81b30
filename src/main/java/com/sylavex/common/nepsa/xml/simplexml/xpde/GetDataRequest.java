package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

/**
 * Request for a list of data of a view, modeled in a column/row format. An
 * optional filter can restrict the returned rows.
 */
public class GetDataRequest {

	/**
	 * Required attribute, so reading a request without viewName fails. The setter accepts any
	 * value, including null, without checking it.
	 */
	@Attribute(required = true)
	public String viewName;

	/**
	 * Optional. When it is null, no filterData element is written.
	 */
	@Element(required = false)
	public FilterData filterData;

	/**
	 * Optional, and only set by this class's private setter or by deserialization.
	 */
	@Attribute(required = false)
	private String idRow;

	/**
	 * Integer, so an absent attribute reads as null rather than 0. No range check is made here, so
	 * zero or negative values pass through unchanged.
	 */
	@Attribute(required = false)
	public Integer startRecordNumber;

	/**
	 * Like startRecordNumber, this is null when absent, and this class enforces no bound.
	 */
	@Attribute(required = false)
	public Integer maxRecords;

	/**
	 * Returns the value of the '<em><b>Filter Data</b></em>' containment
	 * reference.
	 * 
	 * @return the value of the '<em>Filter Data</em>' containment reference.
	 * @see #setFilterData(FilterData)
	 */
	@SuppressWarnings("unused")
	private FilterData getFilterData() {
		return filterData;
	}

	/**
	 * Sets the value of the '{@link GetDataRequest#getFilterData
	 * <em>Filter Data</em>}' containment reference.
	 * 
	 * @param filterData
	 *            the new value of the '<em>Filter Data</em>' containment
	 *            reference.
	 * @see #getFilterData()
	 */
	public final void setFilterData(FilterData filterData) {
		this.filterData = filterData;

	}

	/**
	 * Returns the value of the '<em><b>View Name</b></em>' attribute.
	 * 
	 * @return the value of the '<em>View Name</em>' attribute.
	 * @see #setViewName(String)
	 */
	@SuppressWarnings("unused")
	private String getViewName() {
		return viewName;
	}

	/**
	 * Sets the value of the '{@link GetDataRequest#getViewName
	 * <em>View Name</em>}' attribute.
	 * 
	 * @param viewName
	 *            the new value of the '<em>View Name</em>' attribute.
	 * @see #getViewName()
	 */
	public final void setViewName(String viewName) {
		this.viewName = viewName;
	}

	/**
	 * Returns the value of the '<em><b>Id Row</b></em>' attribute.
	 * 
	 * @return the value of the '<em>Id Row</em>' attribute.
	 * @see #setIdRow(String)
	 */
	@SuppressWarnings("unused")
	private String getIdRow() {
		return idRow;
	}

	/**
	 * Sets the value of the '{@link GetDataRequest#getIdRow <em>Id Row</em>}'
	 * attribute.
	 * 
	 * @param idRow
	 *            the new value of the '<em>Id Row</em>' attribute.
	 * @see #getIdRow()
	 */
	@SuppressWarnings("unused")
	private void setIdRow(String idRow) {
		this.idRow = idRow;
	}

	/**
	 * Returns the value of the '<em><b>Start Record Number</b></em>' attribute.
	 * 
	 * @return the value of the '<em>Start Record Number</em>' attribute.
	 * @see #setStartRecordNumber(Integer)
	 */
	@SuppressWarnings("unused")
	private Integer getStartRecordNumber() {
		return startRecordNumber;
	}

	/**
	 * Sets the value of the '{@link GetDataRequest#getStartRecordNumber
	 * <em>Start Record Number</em>}' attribute.
	 * 
	 * @param startRecordNumber
	 *            the new value of the '<em>Start Record Number</em>' attribute.
	 * @see #getStartRecordNumber()
	 */
	public final void setStartRecordNumber(Integer startRecordNumber) {
		this.startRecordNumber = startRecordNumber;
	}

	/**
	 * Returns the value of the '<em><b>Max Records</b></em>' attribute.
	 * 
	 * @return the value of the '<em>Max Records</em>' attribute.
	 * @see #setMaxRecords(Integer)
	 */
	@SuppressWarnings("unused")
	private Integer getMaxRecords() {
		return maxRecords;
	}

	/**
	 * Sets the value of the '{@link GetDataRequest#getMaxRecords
	 * <em>Max Records</em>}' attribute.
	 * 
	 * @param maxRecords
	 *            the new value of the '<em>Max Records</em>' attribute.
	 * @see #getMaxRecords()
	 */
	public final void setMaxRecords(Integer maxRecords) {
		this.maxRecords = maxRecords;
	}

}
