package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

/**
 * The header element is written before the application tag entries.
 */
@Order(elements = {
	"headerParameterFile",
	"appTagsList"})
public class ParameterFile {
	
	
	// Optional. A file without a header reads with this field left null.
	@Element(required = false)
	public HeaderParameterFile headerParameterFile;
	
   
	/**
     * Returns the value of the '<em><b>Header Parameter File</b></em>'
     * containment reference.
     *
     * @return the value of the '<em>Header Parameter File</em>'
     *         containment reference.
     *
     */
    public final HeaderParameterFile getHeaderParameterFile() {
        return headerParameterFile;
    }

    /**
     * Sets the value of the '{@link ParameterFile#getHeaderParameterFile <em>Header
     * Parameter File</em>}' containment reference.
     *
     * @param headerParameterFile
     *            the new value of the '<em>Header Parameter File</em>' containment
     *            reference.
     *
     */
    public final void setHeaderParameterFile(HeaderParameterFile headerParameterFile) {
        this.headerParameterFile = headerParameterFile;
    }


	/**
	 * Ordered list of application tags.
	 * 
	 * @see List
	 */
	@ElementList(inline=true, entry="appTagsList", required=false)
	public List<String> appTagsList = new ArrayList<>();


	/**
	 * Returns the value of the '<em><b>App Tags List</b></em>' attribute list. 
	 * @return the value of the '<em>App Tags List</em>' attribute list.
	 */
	public final List<String> getAppTagsList() {
		// Returns the live list. Each string is written as its own appTagsList element with no
		// wrapper, in list order.
		return appTagsList;
	}
	
	/**
	 * Sets the value of the '{@link ParameterFile#getAppTagsList <em>App Tags List</em>}' attribute list.
	 * @param applicationTagsList the new value of the '<em>App Tags List</em>' attribute list.
	 */
	@SuppressWarnings("unused")
	private void setAppTagsList(List<String> applicationTagsList) {
		// Replaces the list reference, so a null argument leaves the field null rather than empty.
		this.appTagsList = applicationTagsList;
	}
    
}
