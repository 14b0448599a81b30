/*
 * Holds the result of an operation as required text, plus optional extended result strings.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class Status {

    /**
     * Inline list of plain strings, each in its own "extendedResultList" element; it starts empty.
     */
    @ElementList(entry = "extendedResultList", inline = true, required = false)
    public List<String> extendedResultList = new ArrayList<>();

    /**
     * Kept as free text, not as ResultEnumeration, so any value read is accepted.
     */
    @Attribute(required = true)
    public String result;

    public final List<String> getExtendedResultList() {
        return extendedResultList;
    }

    private void setExtendedResultList(List<String> extendedResultList) {
        this.extendedResultList = extendedResultList;
    }

    public final String getResult() {
        return result;
    }

    private void setResult(String result) {
        this.result = result;
    }

}
