package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

/**
 * Response carrying a column/row data list.
 */
public class GetDataResponse {
	

	/**
	 * Header and body are both required, so a response missing either element fails to read.
	 */
	@Element(required=true)
	private GetDataHeader header;
	
	/**
	 * Public field next to getBody(); both reach the same object.
	 */
	@Element(required=true)
	public GetDataBody body;
	
    /**
     * Returns the value of the '<em><b>Header</b></em>' containment reference.
     * 
     * @return the value of the '<em>Header</em>' containment reference.
     * 
     */
    @SuppressWarnings("unused")
	private GetDataHeader getHeader() {
        return header;
    }

    /**
     * Sets the value of the '{@link GetDataResponse#getHeader
     * <em>Header</em>}' containment reference.
     * 
     * @param header
     *            the new value of the '<em>Header</em>' containment reference.
     * 
     */
    @SuppressWarnings("unused")
	private void setHeader(GetDataHeader header) {
    	this.header = header;
    }

   

    /**
     * Returns the value of the '<em><b>Body</b></em>' containment reference.
     * 
     * @return the value of the '<em>Body</em>' containment reference.
     * 
     */
    public final GetDataBody getBody() {
        return body;
    }

    /**
     * Sets the value of the '{@link GetDataResponse#getBody
     * <em>Body</em>}' containment reference.
     * 
     * @param body
     *            the new value of the '<em>Body</em>' containment reference.
     * 
     */
    @SuppressWarnings("unused")
	private void setBody(GetDataBody body) {
    	this.body = body;
    }

    
	
	/**
	 * viewName and idRow here are independent of the request's values. Nothing in this class
	 * copies them from a GetDataRequest.
	 */
	@Attribute(required=false)
	private String  viewName;

    /**
     * Returns the value of the '<em><b>View Name</b></em>' attribute.
     * 
     * @return the value of the '<em>View Name</em>' attribute.
     * 
     */
    private String getViewName() {
        return viewName;
    }

    /**
     * Sets the value of the '{@link GetDataResponse#getViewName
     * <em>View Name</em>}' attribute.
     * 
     * @param viewName
     *            the new value of the '<em>View Name</em>' attribute.
     * 
     */
    @SuppressWarnings("unused")
	private void setViewName(String viewName) {
    	this.viewName = viewName;
    }

    
    
	@Attribute(required=false)
	private String  idRow;

    /**
     * Returns the value of the '<em><b>Id Row</b></em>' attribute.
     * 
     * @return the value of the '<em>Id Row</em>' attribute.
     * 
     */
    private String getIdRow() {
        return idRow;
    }

    /**
     * Sets the value of the '{@link GetDataResponse#getIdRow <em>Id Row</em>}'
     * attribute.
     * 
     * @param idRow
     *            the new value of the '<em>Id Row</em>' attribute.
     * 
     */
    private void setIdRow(String idRow) {
        this.idRow = idRow;
    }

    
	/**
	 * Integer, so an absent attribute gives null, which is distinct from zero.
	 */
	@Attribute(required=false)
	private Integer  nbRecords;

    /**
     * Returns the value of the '<em><b>Nb Records</b></em>' attribute.
     * 
     * @return the value of the '<em>Nb Records</em>' attribute.
     * 
     */
    private Integer getNbRecords() {
        return nbRecords;
    }

    /**
     * These accessors are private and play no part in serialization, which works on the annotated
     * fields.
     */
    private void setNbRecords(Integer nbRecords) {
    	this. nbRecords = nbRecords;
    }

    
	@Attribute(required=false)
	private Integer  startRecordNumber;

    /**
     * Returns the value of the '<em><b>Start Record Number</b></em>' attribute.
     * 
     * @return the value of the '<em>Start Record Number</em>' attribute.
     * 
     */
    private Integer getStartRecordNumber() {
        return startRecordNumber;
    }

    /**
     * Sets the value of the '{@link GetDataResponse#getStartRecordNumber
     * <em>Start Record Number</em>}' attribute.
     * 
     * @param startRecordNumber
     *            the new value of the '<em>Start Record Number</em>' attribute.
     * 
     */
    private void setStartRecordNumber(Integer startRecordNumber) {
    	this.startRecordNumber = startRecordNumber;
    }

    
	/**
	 * Three states: true, false, or null when the attribute was not sent. Unboxing a null into
	 * boolean throws NullPointerException.
	 */
	@Attribute(required=false)
	private Boolean  moreRecord;

    /**
     * Returns the value of the '<em><b>More Record</b></em>' attribute.
     * 
     * @return the value of the '<em>More Record</em>' attribute.
     * 
     */
    private Boolean getMoreRecord() {
        return moreRecord;
    }

    /**
     * Sets the value of the '{@link GetDataResponse#getMoreRecord
     * <em>More Record</em>}' attribute.
     * 
     * @param moreRecord
     *            the new value of the '<em>More Record</em>' attribute.
     * 
     */
    private void setMoreRecord(Boolean moreRecord) {
    	this.moreRecord = moreRecord;
    }

    
}
