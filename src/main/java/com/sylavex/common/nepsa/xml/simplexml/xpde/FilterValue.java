package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

/**
 * Field entries are written before the condition element. Changing this list changes the output
 * sequence.
 */
@Order(elements = {
	"field",
	"condition"
	})
public class FilterValue {
	// Inline entries named field, with no wrapper element. Zero entries are allowed.
	@ElementList(inline=true, entry="field", required=false)
	public List<RowField> fieldList = new ArrayList<>();

	/*
	 * Returns the value of the '<em><b>Row Field List</b></em>' containment reference list. 
	 * @return the value of the '<em>Field List</em>' containment reference list.
	 */
	public final List<RowField> getFieldList() {
		// Returns the live list, not a copy.
		return fieldList;
	}

	/**
	 * Sets the value of the '{@link FilterValue#getFieldList <em>Field List</em>}' containment reference list.
	 * @param fieldList the new value of the '<em>Field List</em>' containment reference list.
	 */
	@SuppressWarnings("unused")
	private void setFieldList(List<RowField> fieldList) {
		this.fieldList = fieldList;
	}

	
	// Required, so a filterValue read without a condition element fails.
	@Element(required=true)
	public FilterCriteriaEnumeration condition;

	/**
	 * Returns the value of the '<em><b>Condition</b></em>' containment reference. 
	 * @return the value of the '<em>Condition</em>' containment reference.
	 */
	@SuppressWarnings("unused")
	private FilterCriteriaEnumeration getCondition() {
		return condition;
	}

	/**
	 * Sets the value of the '{@link FilterValue#getCondition <em>Condition</em>}' containment reference.
	 * @param condition the new value of the '<em>Condition</em>' containment reference.
	 */
	public final void setCondition(FilterCriteriaEnumeration condition) {
		this.condition = condition;
	}
}
