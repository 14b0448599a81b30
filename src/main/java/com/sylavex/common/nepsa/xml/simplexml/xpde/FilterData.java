package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

/**
 * Holds the filter conditions. Each FilterValue is written as its own filterValue element directly
 * under this one, with no wrapper element.
 */
public class FilterData {
	@ElementList(inline=true, entry="filterValue", required=false)
	public List<FilterValue> filterValueList = new ArrayList<>();

	/**
	 * Returns the value of the '<em><b>Filter Value List</b></em>' containment reference list. 
	 * @return the value of the '<em>Filter Value List</em>' containment reference list.
	 */
	public final List<FilterValue> getFilterValueList() {
		// Returns the live list, so changes made by the caller change what gets serialized.
		return filterValueList;
	}

	/**
	 * Sets the value of the '{@link FilterData#getFilterValueList <em>Filter Value List</em>}' containment reference list.
	 * @param filterValueList the new value of the '<em>Filter Value List</em>' containment reference list.
	 */
	@SuppressWarnings("unused")
	private void setFilterValueList(List<FilterValue> filterValueList) {
		this.filterValueList = filterValueList;
	}
	
	
}
