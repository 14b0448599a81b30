package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

public class GetDataBody {
	
	/**
	 * Each row is written as a sibling row element with no wrapper. The list starts empty, so
	 * callers can add to it without a null check.
	 */
	@ElementList(inline=true, entry="row", required=false)
	public List<Row> rowList = new ArrayList<>();

	/**
	 * Returns the value of the '<em><b>Row List</b></em>' containment reference list. 
	 * @return the value of the '<em>Row List</em>' containment reference list.
	 */
	public final List<Row> getRowList() {
		return rowList;
	}

	/**
	 * Sets the value of the '{@link GetDataBody#getRowList <em>Row List</em>}' containment reference list.
	 * @param rowList the new value of the '<em>Row List</em>' containment reference list.
	 */
	@SuppressWarnings("unused")
	private void setRowList(List<Row> rowList) {
		this.rowList = rowList;
	}
	
	
	
}
