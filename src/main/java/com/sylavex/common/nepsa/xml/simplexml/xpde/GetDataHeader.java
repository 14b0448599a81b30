package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

/**
 * Header of a list of data
 */
public class GetDataHeader {
	
	/**
	 * Private, yet still serialized. Simple XML accesses annotated fields directly, so each Column
	 * becomes a column element even though no public accessor exists.
	 */
	@ElementList(inline=true, entry="column", required=false)
	private List<Column> columnList = new ArrayList<>();

	/**
	 * Returns the value of the '<em><b>Column List</b></em>' containment reference list. 
	 * @return the value of the '<em>Column List</em>' containment reference list.
	 */
	@SuppressWarnings("unused")
	private List<Column> getColumnList() {
		return columnList;
	}

	/**
	 * Sets the value of the '{@link GetDataHeader#getColumnList <em>Column List</em>}' containment reference list.
	 * @param columnList the new value of the '<em>Column List</em>' containment reference list.
	 */
	@SuppressWarnings("unused")
	private void setColumnList(List<Column> columnList) {
		this.columnList = columnList;
	}
	
	
}
